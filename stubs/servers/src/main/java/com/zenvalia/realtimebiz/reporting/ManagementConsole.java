// Stand-in for the RealTimeBiz reporting server (management console), which is not in this repository:
// the static methods that the client's ManagementConsoleProxy calls. Applications, perspectives,
// segments, event types, searches, skins and CLOB data are handed on to the project's own code; the
// reporting engine (charts, exports, schedules, property and geo values, surveys, model translations,
// caches, notifications) is not rebuilt and gives plain answers.
package com.zenvalia.realtimebiz.reporting;

import com.zenvalia.realtimebiz.bousers.AuthenticationWrapper;
import com.zenvalia.realtimebiz.commons.domain.Application;
import com.zenvalia.realtimebiz.commons.domain.ApplicationDTO;
import com.zenvalia.realtimebiz.commons.domain.BrowserChartProxy;
import com.zenvalia.realtimebiz.commons.domain.CLOBEventProperty;
import com.zenvalia.realtimebiz.commons.domain.ChartParams;
import com.zenvalia.realtimebiz.commons.domain.ChartScheduleParams;
import com.zenvalia.realtimebiz.commons.domain.EventNotification;
import com.zenvalia.realtimebiz.commons.domain.PropertyValueResult;
import com.zenvalia.realtimebiz.commons.domain.RTBSkin;
import com.zenvalia.realtimebiz.commons.domain.RTBSkinList;
import com.zenvalia.realtimebiz.commons.domain.SearchParams;
import com.zenvalia.realtimebiz.commons.domain.SearchResult;
import com.zenvalia.realtimebiz.commons.domain.SurveySummaryData;
import com.zenvalia.realtimebiz.commons.domain.persistence.CommonEntityManager;
import com.zenvalia.realtimebiz.commons.domain.persistence.factory.CommonEntityManagerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ManagementConsole {

  private static CommonEntityManager cem() {
    return CommonEntityManagerFactory.getCommonEntityManager();
  }

  private static ArrayList toDTOs(Collection applications) {
    ArrayList result = new ArrayList();
    for (Iterator it = applications == null ? new ArrayList().iterator() : applications.iterator(); it.hasNext(); ) {
      result.add(new ApplicationDTO((Application) it.next()));
    }
    return result;
  }

  public static String getModelTranslation(String language) {
    return "";
  }

  public static String getUnresolvedLanguageModelTranslation(String language) {
    return "";
  }

  public static ArrayList getEventTypes(String userperspectiveName) {
    return new ArrayList(cem().getEventTypes(userperspectiveName));
  }

  public static PropertyValueResult getPropertyValues(String perspective, String[] eventTypes, String property,
      String term, String dataType, int maxResults) {
    return new PropertyValueResult();
  }

  public static PropertyValueResult getPropertyValuesVariablePage(String userperspectiveName, String[] eventTypes,
      String property, String term, int page, int resultsPerPage) {
    return new PropertyValueResult();
  }

  public static PropertyValueResult getPropertyValues(String perspective, String[] eventTypes, String property,
      String term, int page) {
    return new PropertyValueResult();
  }

  public static PropertyValueResult getGeoValues(String geoFilter, String term, int page, int resultsPerPage) {
    return new PropertyValueResult();
  }

  /** @return the text of the CLOB property */
  public static String getCLOBData(String propId) {
    CLOBEventProperty clob = cem().getCLOB(propId);
    if (clob == null) {
      return null;
    }
    StringBuffer data = new StringBuffer();
    for (String line = clob.readLine(); line != null; line = clob.readLine()) {
      data.append(data.length() > 0 ? "\n" : "").append(line);
    }
    clob.close();
    return data.toString();
  }

  public static ArrayList getApplications() {
    return toDTOs(cem().getApplications());
  }

  public static ArrayList getPerspectives() {
    return new ArrayList(cem().getPerspectives());
  }

  public static ArrayList getApplicationsByType(String type) {
    return toDTOs(cem().getApplicationsByType(type));
  }

  public static ArrayList getSegments() {
    return new ArrayList(cem().getSegmentsNames());
  }

  public static ArrayList getSegmentsByApp(String appname) {
    return new ArrayList(cem().getSegmentsNamesByApp(appname));
  }

  public static void registerChart(ChartParams sparams, BrowserChartProxy chart) {
  }

  public static SearchResult eventSearch(SearchParams params) {
    return cem().eventSearch(params);
  }

  public static SearchResult eventSearch(String appName, SearchParams params) {
    return cem().eventSearch(appName, params);
  }

  public static SearchResult eventSearch(String lang, String appName, SearchParams params) {
    return cem().eventSearch(lang, appName, params);
  }

  public static void notifyEvent(EventNotification notification) {
  }

  public static String exportChart(String lang, ChartParams params) {
    return "";
  }

  public static byte[] exportChartBinary(String lang, ChartParams params) {
    return new byte[0];
  }

  public static byte[] createCSVChart(ChartParams params) {
    return new byte[0];
  }

  public static String exportSearch(String lang, SearchParams params) {
    return "";
  }

  /** Adds the skin when it has no id yet, else updates it. @return the skin's id */
  public static int setRTBSkinChanges(RTBSkin skin) {
    if (skin.getId() <= 0) {
      return cem().addSkin(skin);
    }
    cem().updateSkin(skin);
    return skin.getId();
  }

  public static RTBSkinList getUserRTBSkins() {
    RTBSkinList skins = new RTBSkinList();
    skins.addAll(cem().getRTBSkins());
    return skins;
  }

  /** @return the default skin of the signed-in invoker, -1 if none */
  public static int getUserDefaultSkin() {
    return cem().getUserDefaultSkin(AuthenticationWrapper.getInvokerUsername());
  }

  public static int setUserDefaultSkin(int skinId) {
    cem().setUserDefaultSkin(AuthenticationWrapper.getInvokerUsername(), skinId);
    return skinId;
  }

  public static void scheduleReport(ChartScheduleParams csparams) {
  }

  public static void cancelReport(ChartParams sparams) {
  }

  public static ArrayList getGeoLocations(ChartParams sparams) {
    return new ArrayList();
  }

  public static SurveySummaryData getSurveySummaryData(String surveyId) {
    return new SurveySummaryData();
  }

  /** Reloads the model from the database, then answers as getApplicationsByType. */
  public static ArrayList getUpdatedApplicationsByType(String type) {
    cem().update();
    return getApplicationsByType(type);
  }

  public static boolean reloadAllPropertyValueCache() {
    return true;
  }

  public static boolean clearExpiredEvents() {
    return true;
  }
}
