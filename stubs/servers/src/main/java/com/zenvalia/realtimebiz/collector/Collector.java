// Stand-in for the RealTimeBiz collector server, which is not in this repository: the static methods
// that the client's CollectorProxy calls. Sessions are kept in memory by KIP; searches and CLOB
// properties are handed on to the project's own CommonEntityManager.
package com.zenvalia.realtimebiz.collector;

import com.zenvalia.kiron.KironClock;
import com.zenvalia.kiron.rmi.RMIServer;
import com.zenvalia.realtimebiz.commons.domain.CLOBEventProperty;
import com.zenvalia.realtimebiz.commons.domain.SearchParams;
import com.zenvalia.realtimebiz.commons.domain.SearchResult;
import com.zenvalia.realtimebiz.commons.domain.persistence.factory.CommonEntityManagerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class Collector {

  /** A session of the collector: who it is and what arrived for it. */
  public static class Session {
    public String kip;
    public String username;
    public ArrayList applications = new ArrayList();
    public ArrayList groups = new ArrayList();
    public ArrayList events = new ArrayList();
  }

  /** An event as it arrived, with the client details when the call gave them. */
  public static class Event {
    public String application;
    public Properties properties = new Properties();
    public Date date;
    public String language;
    public String platform;
    public String terminal;
    public boolean newUser;
  }

  private static Hashtable sessions = new Hashtable();
  private static ArrayList rates = new ArrayList();
  private static boolean recording = false;
  private static long recordStart;
  private static int recordedEvents;

  /** @return the sessions by KIP (what arrived so far) */
  public static Hashtable getSessions() {
    return sessions;
  }

  public static String echo(String data) {
    return data;
  }

  public static void addEvent(String kip, String clientId, Properties props) {
    store(kip, clientId, null, props, null);
  }

  public static void addEventDate(String kip, String clientId, Properties props, Date eventDate) {
    store(kip, clientId, null, props, eventDate);
  }

  public static void addEvent(String kip, String clientId, String username, Properties props) {
    store(kip, clientId, username, props, null);
  }

  public static void addEvent(String kip, String clientId, String username, Properties props, Date eventDate) {
    store(kip, clientId, username, props, eventDate);
  }

  public static void addEvent(String kip, String clientId, String username, String language, String platform,
      String terminal, boolean newUser, Properties props, Date eventDate) {
    Event event = store(kip, clientId, username, props, eventDate);
    event.language = language;
    event.platform = platform;
    event.terminal = terminal;
    event.newUser = newUser;
  }

  public static boolean addSyncEvent(String kip, String clientId, Properties props) {
    store(kip, clientId, null, props, null);
    return true;
  }

  public static void addNewUserSessionGroups(String kip, String clientId, ArrayList groups, String username) {
    Session session = session(kip, clientId, username);
    session.groups.addAll(groups);
  }

  public static CLOBEventProperty createCLOBEventProperty() {
    return CommonEntityManagerFactory.getCommonEntityManager().newCLOB();
  }

  public static CLOBEventProperty getCLOBEventProperty(String cLOBPropertyId) {
    return CommonEntityManagerFactory.getCommonEntityManager().getCLOB(cLOBPropertyId);
  }

  public static SearchResult eventSearch(SearchParams searchParams) {
    return CommonEntityManagerFactory.getCommonEntityManager().eventSearch(searchParams);
  }

  public static SearchResult eventSearch(String searcherUsername, SearchParams searchParams) {
    return CommonEntityManagerFactory.getCommonEntityManager().eventSearch(searcherUsername, searchParams);
  }

  public static SearchResult eventSearch(String lang, String searcherUsername, SearchParams searchParams) {
    return CommonEntityManagerFactory.getCommonEntityManager().eventSearch(lang, searcherUsername, searchParams);
  }

  /** Disposes the session of the invoker's KIP. */
  public static void disposeSession() {
    sessions.remove(RMIServer.getInvokerHost());
  }

  public static void disposeSession(String kip) {
    sessions.remove(kip);
  }

  public static void disposeAllSessions() {
    sessions.clear();
  }

  /** Disposes the sessions that have a username. */
  public static void disposeAllUsers() {
    synchronized (sessions) {
      for (Iterator it = sessions.values().iterator(); it.hasNext(); ) {
        if (((Session) it.next()).username != null) {
          it.remove();
        }
      }
    }
  }

  public static synchronized void startRecordEventRegistrationRate() {
    recording = true;
    recordStart = System.currentTimeMillis();
    recordedEvents = 0;
  }

  /** Stops recording and keeps the rate measured, in events per second. */
  public static synchronized void stopRecordEventRegistrationRate() {
    if (recording) {
      recording = false;
      rates.add(new Double(1000.0 * recordedEvents / Math.max(1, System.currentTimeMillis() - recordStart)));
    }
  }

  /** @return the rates measured by each recording, in events per second */
  public static synchronized ArrayList getEventRegistrationRate() {
    return new ArrayList(rates);
  }

  private static synchronized Event store(String kip, String clientId, String username, Properties props, Date date) {
    Event event = new Event();
    event.application = clientId;
    if (props != null) {
      event.properties.putAll(props);
    }
    event.date = date != null ? date : KironClock.getInstance().currentDate();
    session(kip, clientId, username).events.add(event);
    if (recording) {
      recordedEvents++;
    }
    return event;
  }

  private static synchronized Session session(String kip, String clientId, String username) {
    Session session = (Session) sessions.get(kip);
    if (session == null) {
      session = new Session();
      session.kip = kip;
      sessions.put(kip, session);
    }
    if (username != null) {
      session.username = username;
    }
    if (!session.applications.contains(clientId)) {
      session.applications.add(clientId);
    }
    return session;
  }
}
