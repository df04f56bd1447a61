/*
 * Forwards reporting and administration requests to a remote ManagementConsole class through the
 * kiron RMI client. Every method follows the same steps: create a FutureObject typed with the
 * expected result class, pack the arguments into an Object array in the remote method's order,
 * call rmiClient.remoteMethod with the remote class name, -1 and the method name, then read the
 * future and cast its result. Methods returning void never read the future. Overloads share one
 * remote method name and differ only in the arguments they send, so count and order here must
 * match the server's signatures exactly.
 */
package com.zenvalia.realtimebiz.client.remote;

import com.zenvalia.kiron.rmi.FutureObject;
import com.zenvalia.kiron.rmi.RMIClient;
import com.zenvalia.kiron.rmi.RemoteObjectProxy;
import com.zenvalia.realtimebiz.commons.domain.BrowserChartProxy;
import com.zenvalia.realtimebiz.commons.domain.ChartParams;
import com.zenvalia.realtimebiz.commons.domain.ChartScheduleParams;
import com.zenvalia.realtimebiz.commons.domain.EventNotification;
import com.zenvalia.realtimebiz.commons.domain.PropertyValueResult;
import com.zenvalia.realtimebiz.commons.domain.RTBSkin;
import com.zenvalia.realtimebiz.commons.domain.RTBSkinList;
import com.zenvalia.realtimebiz.commons.domain.SearchParams;
import com.zenvalia.realtimebiz.commons.domain.SearchResult;
import com.zenvalia.realtimebiz.commons.domain.SurveySummaryData;

import java.util.ArrayList;
import java.util.Collection;

/**
 * rmiClient is not declared in this class; it comes from RemoteObjectProxy.
 */
public class ManagementConsoleProxy extends RemoteObjectProxy {

	/**
	 * Both arguments go straight to RemoteObjectProxy, and nothing else is stored here.
	 */
	public ManagementConsoleProxy(RMIClient rmi, int objectId) {
		super(rmi, objectId);
	}

	public String
			getModelTranslation(
					String language) {
		// The future is typed with String.class, which matches the cast on the return line.
		FutureObject future = new FutureObject(String.class);

		Object params[] = new Object[1];
		params[0] = language;

		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "getModelTranslation", params, future);

		// getResult supplies the value the remote call produced, and the cast throws
		// ClassCastException if anything other than a String arrives.
		return (java.lang.String) future.getResult();
	}

	public String
			getUnresolvedLanguageModelTranslation(
					String language) {
		FutureObject future = new FutureObject(String.class);

		Object params[] = new Object[1];
		params[0] = language;

		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "getUnresolvedLanguageModelTranslation", params, future);

		return (java.lang.String) future.getResult();
	}

	public Collection
			getEventTypes(
					String userperspectiveName) {
		// The future is typed with ArrayList.class while the method returns the wider Collection
		// type, so callers see the result only through the Collection interface.
		FutureObject future = new FutureObject(ArrayList.class);

		Object params[] = new Object[1];
		params[0] = userperspectiveName;

		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "getEventTypes", params, future);

		return (Collection) future.getResult();
	}
	
	

	public PropertyValueResult
			getPropertyValues(
					String perspective,
					String[] eventTypes,
					String property,
					String term,
					String dataType, int maxResults) {
		FutureObject future = new FutureObject(PropertyValueResult.class);

		Object params[] = new Object[6];
		params[0] = perspective;
		params[1] = eventTypes;
		params[2] = property;
		params[3] = term;
		params[4] = dataType;
		// maxResults is boxed into an Integer because params holds Objects; the int page arguments
		// in other methods get the same boxing implicitly.
		params[5] = Integer.valueOf(maxResults);
		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "getPropertyValues", params, future);

		return (PropertyValueResult) future.getResult();
	}
	
	/**
	 * Sends the page number and the page size as two separate arguments, whereas the five-argument
	 * getPropertyValues sends only a page.
	 */
	public PropertyValueResult
			getPropertyValuesVariablePage(
					String userperspectiveName,
					String[] eventTypes,
					String property,
					String term,
					int page, int resultsPerPage) {
		FutureObject future = new FutureObject(PropertyValueResult.class);
		Object params[] = new Object[6];
		params[0] = userperspectiveName;
		params[1] = eventTypes;
		params[2] = property;
		params[3] = term;
		// Autoboxing turns the ints into Integer objects, e.g. page 2 with 25 per page becomes
		// Integer 2 in slot 4 and Integer 25 in slot 5.
		params[4] = page;
		params[5] = resultsPerPage;
		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "getPropertyValuesVariablePage", params, future);
		return (PropertyValueResult)future.getResult();
	}

	/**
	 * Shares the remote name getPropertyValues with the six-argument version, so the server can
	 * tell them apart only by what is sent here: five arguments, with an int page in slot 4
	 * instead of a dataType String.
	 */
	public PropertyValueResult
			getPropertyValues(
					String perspective,
					String[] eventTypes,
					String property,
					String term,
					int page) {
		FutureObject future = new FutureObject(PropertyValueResult.class);

		Object params[] = new Object[5];
		params[0] = perspective;
		params[1] = eventTypes;
		params[2] = property;
		params[3] = term;
		params[4] = page;
		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "getPropertyValues", params, future);

		return (PropertyValueResult) future.getResult();
	}

	public PropertyValueResult
			getGeoValues(
					String geoFilter,
					String term,
					int page, int resultsPerPage) {
		// Unlike the property lookups, no perspective or event types are sent, only the geo
		// filter, term, page and page size, in that order.
		FutureObject future = new FutureObject(PropertyValueResult.class);
		Object params[] = new Object[4];
		params[0] = geoFilter;
		params[1] = term;
		params[2] = page;
		params[3] = resultsPerPage;
		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "getGeoValues", params, future);
		return (PropertyValueResult)future.getResult();
	}

	public String getCLOBData(String propId) {
		FutureObject future = new FutureObject(String.class);

		Object params[] = new Object[1];
		params[0] = propId;

		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "getCLOBData", params, future);

		return (String) future.getResult();
	}
	
	public Collection getApplications() {
		FutureObject future = new FutureObject(ArrayList.class);

		// An empty array, not null, is sent when the remote method takes no arguments.
		Object params[] = new Object[0];

		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "getApplications", params, future);

		return (Collection) future.getResult();
	}

	public Collection getPerspectives() {
		FutureObject future = new FutureObject(ArrayList.class);

		Object params[] = new Object[0];

		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "getPerspectives", params, future);

		return (Collection) future.getResult();
	}
	
	public Collection getApplicationsByType(String type) {
		FutureObject future = new FutureObject(ArrayList.class);

		Object params[] = new Object[1];
		params[0] = type;
		
		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "getApplicationsByType", params, future);

		return (Collection) future.getResult();
	}

	/**
	 * Declared as ArrayList rather than Collection, so the cast on the return line matches the
	 * future's type exactly.
	 */
	public ArrayList getSegments() {
		FutureObject future = new FutureObject(ArrayList.class);

		Object params[] = new Object[0];

		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "getSegments", params, future);

		return (ArrayList) future.getResult();
	}

	public ArrayList getSegmentsByApp(String appname) {
		FutureObject future = new FutureObject(ArrayList.class);

		Object params[] = new Object[1];
		params[0] = appname;

		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "getSegmentsByApp", params, future);

		return (ArrayList) future.getResult();
	}

	/**
	 * The future is never read, so this method returns once remoteMethod returns and gives the
	 * caller nothing back.
	 */
	public void registerChart(ChartParams sparams, BrowserChartProxy chart) {
		FutureObject future = new FutureObject(void.class);

		Object params[] = new Object[2];
		params[0] = sparams;
		// The chart proxy object itself travels as the second argument, after the chart
		// parameters.
		params[1] = chart;
		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "registerChart", params, future);

	}

	public SearchResult eventSearch(SearchParams searchParams) {
		FutureObject future = new FutureObject(SearchResult.class);

		Object params[] = new Object[1];
		params[0] = searchParams;

		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "eventSearch", params, future);

		return (SearchResult) future.getResult();
	}

	/**
	 * Second eventSearch overload: appName goes first and searchParams second, and the one- and
	 * three-argument versions use the same remote name, so argument count and position are what
	 * tell them apart.
	 */
	public SearchResult eventSearch(String appName, SearchParams searchParams) {
		FutureObject future = new FutureObject(SearchResult.class);

		Object params[] = new Object[2];
		params[0] = appName;

		params[1] = searchParams;

		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "eventSearch", params, future);

		return (SearchResult) future.getResult();
	}

	/**
	 * Adds the language in front, e.g. (lang, appName, searchParams) becomes a three-slot array
	 * with searchParams in slot 2.
	 */
	public SearchResult eventSearch(String lang, String appName, SearchParams searchParams) {
		FutureObject future = new FutureObject(SearchResult.class);

		Object params[] = new Object[3];
		params[0] = lang;
		params[1] = appName;

		params[2] = searchParams;

		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "eventSearch", params, future);

		return (SearchResult) future.getResult();
	}

	/**
	 * As in registerChart, the future is created but never read.
	 */
	public void notifyEvent(EventNotification notification) {
		FutureObject future = new FutureObject(void.class);

		Object params[] = new Object[1];
		params[0] = notification;

		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "notifyEvent", params, future);
	}

	
	public String exportChart(String lang, ChartParams chartParams){
		FutureObject future = new FutureObject(String.class);

		Object params[] = new Object[2];
		params[0] = lang;
		params[1] = chartParams;
		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "exportChart", params, future);

		return (String) future.getResult();
	}
	
	/**
	 * Takes the same arguments as exportChart, but the future and the cast expect a byte array
	 * instead of a String.
	 */
	public byte[] exportChartBinary(String lang, ChartParams chartParams){
		FutureObject future = new FutureObject(byte[].class);

		Object params[] = new Object[2];
		params[0] = lang;
		params[1] = chartParams;
		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "exportChartBinary", params, future);

		return (byte[]) future.getResult();
	}
	
	/**
	 * Only the chart parameters are sent, with no language argument, unlike the two export methods
	 * above.
	 */
	public byte[] createCSVChart(ChartParams chartParams){
		
		FutureObject future = new FutureObject(byte[].class);

		Object params[] = new Object[1];
		params[0] = chartParams;
		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "createCSVChart", params, future);

		return (byte[]) future.getResult();
			
	}
	
	public String exportSearch(String lang, SearchParams searchParams) {
		FutureObject future = new FutureObject(String.class);

		Object params[] = new Object[2];
		params[0] = lang;
		params[1] = searchParams;
		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "exportSearch", params, future);

		return (String) future.getResult();
	}

	public int setRTBSkinChanges(RTBSkin skin) {
		// Integer.TYPE, the class of primitive int, types the future for an int result.
		FutureObject future = new FutureObject(Integer.TYPE);

		Object params[] = new Object[1];
		params[0] = skin;

		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "setRTBSkinChanges", params, future);

		// The cast to Integer is auto-unboxed to int on return, so a null result throws
		// NullPointerException here.
		return (Integer) future.getResult();
	}
	
	public RTBSkinList getUserRTBSkins() {
		FutureObject future = new FutureObject(RTBSkinList.class);

		Object params[] = new Object[0];

		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "getUserRTBSkins", params, future);

		return (RTBSkinList) future.getResult();
	}
	
	public int getUserDefaultSkin() {
		FutureObject future = new FutureObject(Integer.TYPE);

		Object params[] = new Object[0];

		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "getUserDefaultSkin", params, future);

		return (Integer) future.getResult();
	}

	public int setUserDefaultSkin(int skinId) {
		FutureObject future = new FutureObject(Integer.TYPE);

		Object params[] = new Object[1];
		// skinId is boxed so that it fits in the Object array.
		params[0] = Integer.valueOf(skinId);

		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "setUserDefaultSkin", params, future);

		return (Integer) future.getResult();
	}

	
	/**
	 * The future is not read and nothing is returned, so the caller gets no outcome from the
	 * scheduling call.
	 */
	public void scheduleReport(ChartScheduleParams csparams) {
		FutureObject future = new FutureObject(void.class);
		Object[] params = new Object[1];
		params[0] = csparams;
		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "scheduleReport", params, future);
	}
	
	/**
	 * Takes plain ChartParams, not the ChartScheduleParams that scheduleReport sends.
	 */
	public void cancelReport(ChartParams sparams) {
		FutureObject future = new FutureObject(void.class);
		Object params[] = new Object[1];
		params[0] = sparams;
		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "cancelReport", params, future);
	}
	
	public ArrayList getGeoLocations(ChartParams sparams) {
		FutureObject future = new FutureObject(ArrayList.class);
		Object[] params = new Object[1];
		params[0] = sparams;
		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "getGeoLocations", params, future);
		return (ArrayList) future.getResult();
	}
	
	public SurveySummaryData getSurveySummaryData(String surveyId) {
		FutureObject future = new FutureObject(SurveySummaryData.class);
		Object params[] = new Object[1];
		params[0] = surveyId;
		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "getSurveySummaryData", params, future);
		return (SurveySummaryData) future.getResult();
	}

	public Collection getUpdatedApplicationsByType(String type) {
		FutureObject future = new FutureObject(ArrayList.class);
		Object params[] = new Object[1];
		params[0] = type;
		// Same argument layout as getApplicationsByType; only the remote method name differs.
		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1,
				"getUpdatedApplicationsByType", params, future);
		return (Collection) future.getResult();
	}
	
	public boolean reloadAllPropertyValueCache() {
		// Boolean.TYPE types the future for a primitive boolean; the Boolean cast below is then
		// unboxed, so a null result throws NullPointerException.
		FutureObject future = new FutureObject(Boolean.TYPE);

		Object params[] = new Object[0];

		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "reloadAllPropertyValueCache", params, future);

		return (Boolean) future.getResult();
	}
	
	/**
	 * No arguments are sent, and the boolean reply is unboxed the same way as in
	 * reloadAllPropertyValueCache.
	 */
	public boolean clearExpiredEvents() {
		FutureObject future = new FutureObject(Boolean.TYPE);

		Object params[] = new Object[0];

		rmiClient.remoteMethod("com.zenvalia.realtimebiz.reporting.ManagementConsole", -1, "clearExpiredEvents", params, future);

		return (Boolean) future.getResult();
	}
	
}
