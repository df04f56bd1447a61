/*
 * Drives the static Rtb facade, and one separate RtbClient, against running servers and the sample
 * database, and reads the results back from the in-process Collector. Every read goes through
 * session, which syncs first. Helpers build mocked requests carrying KIP and rtb_tap cookies and
 * check the last event of a session. Settings are switched by copying the shipped
 * rtbclient-global.properties into a temp folder with one line changed and reloading. Because Rtb
 * is shared by all tests, each test that switches them calls reloadShipped in finally.
 */
package com.zenvalia.realtimebiz.client;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.zenvalia.kiron.Peer;
import com.zenvalia.kiron.krouter.KRouter;
import com.zenvalia.realtimebiz.collector.Collector;
import com.zenvalia.realtimebiz.commons.domain.CLOBEventPropertyProxy;
import com.zenvalia.realtimebiz.commons.domain.SearchParams;
import com.zenvalia.realtimebiz.commons.domain.SearchResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's jobs through Rtb, against the stand-in servers and the sample database. */
class RtbTest {

  /**
   * Captured at class load, before any test changes the property, so reloadShipped can restore it.
   */
  static final String SETTINGS = System.getProperty(RtbClient.PROPERTY_PATH);
  static final Date DATE = new Date(1700000000000L);
  /**
   * A raw list, compared as a whole against each session's groups.
   */
  static final ArrayList GROUPS = new ArrayList(Arrays.asList(new String[] {"Customers"}));

  @TempDir
  Path otherSettings;

  static Properties props() {
    Properties props = new Properties();
    props.setProperty("product", "Book");
    return props;
  }

  /**
   * Stubs getCookies with a KIP cookie and an rtb_tap cookie, each only when its value is
   * non-null; with both null the array is empty.
   */
  static HttpServletRequest request(String kip, String tap) {
    ArrayList cookies = new ArrayList();
    if (kip != null) cookies.add(new Cookie("KIP", kip));
    if (tap != null) cookies.add(new Cookie("rtb_tap", tap));
    HttpServletRequest request = mock(HttpServletRequest.class);
    when(request.getCookies()).thenReturn((Cookie[]) cookies.toArray(new Cookie[0]));
    return request;
  }

  /** @return the collector's session of kip once the calls sent so far have arrived */
  static Collector.Session session(String kip) {
    Rtb.sync();
    return (Collector.Session) Collector.getSessions().get(kip);
  }

  /**
   * Asserts the session's username and the last event's application, properties and date; a null
   * date instead requires the event to lie within 60 seconds of now. The kip serves as the
   * assertion message.
   */
  static Collector.Event lastEvent(String kip, String username, String application, Date date) {
    Collector.Session session = session(kip);
    assertEquals(username, session.username, kip);
    Collector.Event event = (Collector.Event) session.events.get(session.events.size() - 1);
    assertEquals(application, event.application, kip);
    assertEquals(props(), event.properties, kip);
    if (date != null) assertEquals(date, event.date, kip);
    else assertTrue(Math.abs(event.date.getTime() - System.currentTimeMillis()) < 60000, kip);
    return event;
  }

  /** @return a settings folder holding the shipped settings but key=value */
  String settingsWith(String key, String value) throws Exception {
    // Reads from the folder captured in SETTINGS, not from the current property, so changed
    // settings never stack.
    String text = new String(Files.readAllBytes(new File(SETTINGS, "rtbclient-global.properties").toPath()), "UTF-8");
    // In multiline mode ^ and $ match at each line, so the whole key=... line is replaced; when
    // the key is absent, the copy is left unchanged.
    Files.write(otherSettings.resolve("rtbclient-global.properties"),
        text.replaceAll("(?m)^" + key + "=.*$", key + "=" + value).getBytes("UTF-8"));
    return otherSettings.toString();
  }

  void reloadWith(String key, String value) throws Exception {
    // Both callers undo this with reloadShipped in a finally block.
    System.setProperty(RtbClient.PROPERTY_PATH, settingsWith(key, value));
    Rtb.reload();
  }

  void reloadShipped() {
    System.setProperty(RtbClient.PROPERTY_PATH, SETTINGS);
    Rtb.reload();
  }

  @Test
  void everyRegisterFormReachesTheCollector() {
    // Enabled is toggled back on before registering, so the events below are recorded.
    assertTrue(Rtb.waitForConnection());
    assertTrue(Rtb.isEnabled());
    Rtb.setEnabled(false);
    assertFalse(Rtb.isEnabled());
    Rtb.setEnabled(true);
    // Forms without a kip register under this peer's own kip.
    Rtb.registerEvent("WebShop/Login", props());
    lastEvent(Peer.getKip(), null, "WebShop/Login", null);
    Rtb.registerEvent("WebShop", props(), DATE);
    lastEvent(Peer.getKip(), null, "WebShop", DATE);
    // User forms without a kip are keyed by the username, so u1, u2 and u3 each get their own
    // session.
    Rtb.registerUserEvent("WebShop", "u1", props(), DATE);
    Rtb.registerUserEvent("WebShop", "u2", props());
    Rtb.registerUserEvent("WebShop", "u3", "es", "Linux", "desktop", true, props(), DATE);
    // Request forms take the kip from the KIP cookie; the tap value open still registers.
    Rtb.registerUserEvent(request("k4", null), "WebShop", "dave", props());
    Rtb.registerEvent("k5", "WebShop", props());
    Rtb.registerEvent("k6", "WebShop", props(), DATE);
    Rtb.registerEvent(request("k7", "open"), "WebShop", props());
    // The sync form returns true once the event is registered.
    assertTrue(Rtb.registerSyncEvent(request("k8", null), "WebShop", props()));
    lastEvent("u1", "u1", "WebShop", DATE);
    lastEvent("u2", "u2", "WebShop", null);
    Collector.Event event = lastEvent("u3", "u3", "WebShop", DATE);
    assertEquals(Arrays.asList(new Object[] {"es", "Linux", "desktop", Boolean.TRUE}),
        Arrays.asList(new Object[] {event.language, event.platform, event.terminal, Boolean.valueOf(event.newUser)}));
    lastEvent("k4", "dave", "WebShop", null);
    lastEvent("k5", null, "WebShop", null);
    lastEvent("k6", null, "WebShop", DATE);
    lastEvent("k7", null, "WebShop", null);
    lastEvent("k8", null, "WebShop", null);

    Rtb.registerNewUserSessionGroups(request("g1", null), "WebShop", GROUPS, "erin");
    Rtb.registerNewUserSessionGroups("g2", "WebShop", GROUPS, "frank");
    // Without a kip, the groups call keys the session by the username, as gina's session shows.
    Rtb.registerNewUserSessionGroups("WebShop", GROUPS, "gina");
    String[][] expected = {{"g1", "erin"}, {"g2", "frank"}, {"gina", "gina"}};
    for (int i = 0; i < expected.length; i++) {
      Collector.Session session = session(expected[i][0]);
      assertEquals(expected[i][1], session.username);
      assertEquals(GROUPS, session.groups);
      assertEquals(Arrays.asList(new String[] {"WebShop"}), session.applications);
    }
  }

  @Test
  void requestFormsSkipTheEventWhenTheTapIsClosed() {
    // With this tap value, no request form registers anything, and the sync form returns false.
    HttpServletRequest closed = request("t1", "LAK");
    Rtb.registerEvent(closed, "WebShop", props());
    Rtb.registerUserEvent(closed, "WebShop", "tina", props());
    Rtb.registerNewUserSessionGroups(closed, "WebShop", GROUPS, "tina");
    assertFalse(Rtb.registerSyncEvent(closed, "WebShop", props()));
    assertNull(session("t1"));
  }

  @Test
  void requestFormsWithoutKipUseNoCookiesOrSkipPerSettings() throws Exception {
    Rtb.disposeSession("no_cookies");
    // Without a KIP cookie the event lands in the session named no_cookies, which is disposed
    // first so the check starts clean.
    Rtb.registerEvent(request(null, null), "WebShop", props());
    lastEvent("no_cookies", null, "WebShop", null);
    // A request with nothing stubbed disposes that same no_cookies session.
    Rtb.disposeSession(mock(HttpServletRequest.class));
    assertNull(session("no_cookies"));

    // With rtbclient.no_cookies=false, requests without a KIP are skipped instead.
    reloadWith("rtbclient.no_cookies", "false");
    try {
      Rtb.registerEvent(request(null, null), "WebShop", props());
      Rtb.registerUserEvent(request(null, null), "WebShop", "nina", props());
      assertFalse(Rtb.registerSyncEvent(request(null, null), "WebShop", props()));
      assertNull(session("no_cookies"));
    } finally {
      reloadShipped();
    }
  }

  @Test
  void aDisabledClientDoesNotConnect() throws Exception {
    // A client built with rtbclient.enable=false drops registrations and answers false to the
    // connection, database and placeholder calls.
    RtbClient disabled = new RtbClient(settingsWith("rtbclient.enable", "false"));
    try {
      assertFalse(disabled.isEnabled());
      disabled.registerEvent("x1", "WebShop", props());
      assertFalse(disabled.waitForConnection());
      assertNull(session("x1"));
      assertFalse(disabled.testDatabaseConnection());
      assertFalse(disabled.deletePlaceHolder("WebShop", "banner"));
    } finally {
      reloadShipped();
    }
  }

  @Test
  void closeClosesThePeerAndReloadOpensAnother() {
    assertTrue(Rtb.waitForConnection());
    String kip = Peer.getKip();
    // close removes the peer's connection from KRouter; reload brings a new one under a different
    // kip.
    Rtb.close();
    assertNull(KRouter.getInstance().getConnection(kip));
    Rtb.reload();
    assertTrue(Rtb.waitForConnection());
    assertNotEquals(kip, Peer.getKip());
    assertNotNull(KRouter.getInstance().getConnection(Peer.getKip()));
  }

  @Test
  void disposeSessionsAndUsers() {
    Rtb.registerEvent("WebShop", props());
    Rtb.registerEvent("d1", "WebShop", props());
    Rtb.registerEvent("d2", "WebShop", props());
    Rtb.registerUserEvent("WebShop", "d3", props());
    Rtb.registerEvent("d4", "WebShop", props());
    // The no-argument form disposes this peer's own session.
    Rtb.disposeSession();
    Rtb.disposeSession("d1");
    Rtb.disposeSession(request("d2", null));
    assertNull(session(Peer.getKip()));
    assertNull(session("d1"));
    assertNull(session("d2"));
    assertNotNull(session("d3"));
    // disposeAllUsers removes d3, the session with a username, but keeps d4, which has none;
    // disposeAllSessions then removes the rest.
    Rtb.disposeAllUsers();
    assertNull(session("d3"));
    assertNotNull(session("d4"));
    Rtb.disposeAllSessions();
    assertNull(session("d4"));
  }

  @Test
  void eventSearchReturnsTheSampleEvents() {
    SearchParams params = new SearchParams();
    params.setApplication("WebShop");
    params.setEventTypes(new String[] {"Purchase"});
    // All three overloads return the same three purchases in the same order.
    SearchResult[] results = {Rtb.eventSearch(params), Rtb.eventSearch("admin", params), Rtb.eventSearch("en", "admin", params)};
    for (int i = 0; i < results.length; i++) {
      assertEquals(3, results[i].getNumberOfEvents());
      ArrayList products = new ArrayList();
      for (int j = 0; j < results[i].getEvents().length; j++) {
        products.add(results[i].getEvents()[j].getProperties().getProperty("product"));
      }
      assertEquals(Arrays.asList(new String[] {"Pen", "Book", "Lamp"}), products);
    }
  }

  @Test
  void clobPropertyIsWrittenAndReadBack() {
    CLOBEventPropertyProxy clob = Rtb.createCLOBEventProperty();
    String id = clob.getId();
    // The newline splits the text into two lines, and readLine returns null after the last one.
    clob.append("first line\n");
    clob.append("second");
    clob.flush();
    clob.close();
    CLOBEventPropertyProxy read = Rtb.getCLOBEventProperty(id);
    assertEquals("first line", read.readLine());
    assertEquals("second", read.readLine());
    assertNull(read.readLine());
    read.close();
  }

  @Test
  void clobPropertyLeftOpenIsClosedWhenItsLeaseExpires() throws Exception {
    CLOBEventPropertyProxy clob = Rtb.createCLOBEventProperty();
    String id = clob.getId();
    clob.close();
    // Left open on purpose: a reader fetched right away sees nothing, and after 3 seconds the test
    // expects the lease to have closed it so the text can be read.
    Rtb.getCLOBEventProperty(id).append("kept");
    assertNull(Rtb.getCLOBEventProperty(id).readLine());
    Thread.sleep(3000);
    assertEquals("kept", Rtb.getCLOBEventProperty(id).readLine());
  }

  @Test
  void eventRegistrationRateIsMeasuredWhileRecording() {
    Rtb.startRecordEventRegistrationRate();
    // An empty recording window adds a rate of 0.0, and the window around the 20 registrations
    // adds a rate above 0; these are the last two entries.
    Rtb.stopRecordEventRegistrationRate();
    Rtb.registerEvent("r1", "WebShop", props());
    Rtb.startRecordEventRegistrationRate();
    for (int i = 0; i < 20; i++) Rtb.registerEvent("r1", "WebShop", props());
    Rtb.stopRecordEventRegistrationRate();
    ArrayList rates = Rtb.getCollectorEventRegistrationRate();
    assertEquals(0.0, ((Double) rates.get(rates.size() - 2)).doubleValue());
    assertTrue(((Double) rates.get(rates.size() - 1)).doubleValue() > 0);
  }

  @Test
  void testDatabaseConnectionFollowsTheSettings() throws Exception {
    assertTrue(Rtb.testDatabaseConnection());
    // Port 1 on loopback leaves no database to reach, so the test must report false.
    reloadWith("DB.url", "jdbc:mariadb://127.0.0.1:1/rtbiz");
    try {
      assertFalse(Rtb.testDatabaseConnection());
    } finally {
      reloadShipped();
    }
    assertTrue(Rtb.testDatabaseConnection());
  }

  @Test
  void miniCmsPlaceHolders() {
    assertFalse(new RtbClient().deletePlaceHolder("WebShop", "none")); // waits for the new client's connection
    // A plain rename leaves banner's children in place: banner/left can still be deleted, and
    // banner can still be renamed recursively.
    assertTrue(Rtb.renamePlaceHolder("WebShop", "banner", "top"));
    assertTrue(Rtb.deletePlaceHolder("WebShop", "banner/left"));
    // Recursive renames move a path and everything under it, so top and what remains of banner
    // both end up under header.
    assertTrue(Rtb.recursiveRenamePlaceHolder("WebShop", "top", "header"));
    assertTrue(Rtb.recursiveRenamePlaceHolder("WebShop", "banner", "header"));
    assertTrue(Rtb.deletePlaceHolder("WebShop", "header/right"));
    assertTrue(Rtb.deletePlaceHolder("WebShop", "header"));
    // Once header is deleted, a second delete and renames of the removed banner return false.
    assertFalse(Rtb.deletePlaceHolder("WebShop", "header"));
    assertFalse(Rtb.renamePlaceHolder("WebShop", "banner", "top"));
    assertFalse(Rtb.recursiveRenamePlaceHolder("WebShop", "banner", "top"));
  }
}
