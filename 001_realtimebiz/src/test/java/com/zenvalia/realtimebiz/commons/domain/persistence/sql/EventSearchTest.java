/*
 * Exercises the entity manager's event search against the sample WebShop data and against an
 * application that the fixture builds with raw SQL, whose one event type stores its body as a
 * CLOB. The fixture inserts the app type, app, event type, user, session and two events in key
 * order, each insert passing its generated id to the next; cleanUp removes them children first.
 * Tests share the static manager and fixture, and use params, in2023 and found to build and count
 * searches. Tests that change a setting or a row restore it in finally.
 */
package com.zenvalia.realtimebiz.commons.domain.persistence.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvalia.kiron.Peer;
import com.zenvalia.realtimebiz.TestDb;
import com.zenvalia.realtimebiz.TestSettings;
import com.zenvalia.realtimebiz.admin.AdminServer;
import com.zenvalia.realtimebiz.commons.domain.CLOBEventProperty;
import com.zenvalia.realtimebiz.commons.domain.EventLeasedSearch;
import com.zenvalia.realtimebiz.commons.domain.EventSearchResult;
import com.zenvalia.realtimebiz.commons.domain.EventType;
import com.zenvalia.realtimebiz.commons.domain.LeasedSearch;
import com.zenvalia.realtimebiz.commons.domain.LeasedSearchManager;
import com.zenvalia.realtimebiz.commons.domain.SearchParams;
import com.zenvalia.realtimebiz.commons.domain.SearchResult;
import com.zenvalia.realtimebiz.commons.domain.persistence.CommonEntityManager;
import com.zenvalia.realtimebiz.commons.domain.persistence.factory.CommonEntityManagerFactory;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.factory.ConnectorFactory;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.mssql.MSSQLQueryBuilder;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.mysql.MySQLQueryBuilder;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.oracle.OracleQueryBuilder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 16: event search over the sample WebShop, and over a test application whose notes are CLOBs. */
class EventSearchTest {

  /**
   * Shared by every test; obtained in fixture only after the settings and the peer name are in
   * place.
   */
  static CommonEntityManager cem;
  /**
   * Per-event-type data table, named from the same hash of application and event name that
   * EventType provides; a sibling table with the suffix _p lists its properties.
   */
  static String table = "e" + EventType.hashEventName("DialectApp", "Note");
  /**
   * Id of the CLOB written in fixture; it is stored as the body_ value of both events and deleted
   * in cleanUp.
   */
  static String clobId;

  /**
   * Runs one statement on a fresh connection and returns the first generated key, or -1 when the
   * statement yields none, as CREATE, DROP, UPDATE and DELETE do; fixture chains these keys as
   * foreign ids.
   */
  static int sql(String command) throws Exception {
    try (Connection c = ConnectorFactory.getConnection(); Statement s = c.createStatement()) {
      s.executeUpdate(command, Statement.RETURN_GENERATED_KEYS);
      ResultSet keys = s.getGeneratedKeys();
      return keys.next() ? keys.getInt(1) : -1;
    }
  }

  @BeforeAll
  static void fixture() throws Exception {
    // Settings are loaded before anything below opens a connection.
    TestSettings.load();
    Peer.initializePeerName("dialect-search-peer", new Properties());
    cem = CommonEntityManagerFactory.getCommonEntityManager();
    // The CLOB is written and closed before the events, so its id exists for the body_ column.
    CLOBEventProperty clob = cem.newCLOB();
    clob.append("a long note");
    clob.close();
    clobId = clob.getId();
    // Each insert returns its generated key: the type id feeds the app row, and the app id feeds
    // the event type row.
    int type = sql("INSERT INTO tbapptype (apptype) VALUES ('DialectType')");
    int app = sql("INSERT INTO tbapp (apptype_id, app_name) VALUES (" + type + ", 'DialectApp')");
    int note = sql("INSERT INTO tbevent_type (app_id, event_type_name, event_name) VALUES (" + app + ", 'Note', 'Note')");
    sql("CREATE TABLE " + table + " (event_id INT PRIMARY KEY, event_type_id INT, user_session_id INT,"
        + " event_date DATETIME, body_ VARCHAR(20))");
    sql("CREATE TABLE " + table + "_p (id INT, property_name VARCHAR(100), property_type VARCHAR(20),"
        + " property_roles VARCHAR(255), property_datamining TINYINT, property_required TINYINT)");
    // Declares body_ as a clob property; the last test expects the search to flag it that way in
    // getStringProperties.
    sql("INSERT INTO " + table + "_p VALUES (1, 'body_', 'clob', NULL, 1, 0)");
    int user = sql("INSERT INTO tbuser (username) VALUES ('user.dialect-kip')");
    int session = sql("INSERT INTO tbusersession (user_id, kip, stardate) VALUES (" + user + ", 'dialect-kip', NOW())");
    // Two events: one a minute before now, inside the last hour, and one at a fixed older time, so
    // an undated search finds 2 and the last-hour search finds 1.
    for (String date : new String[] {"NOW() - INTERVAL 1 MINUTE", "'2024-05-06 07:08:09'"}) {
      // The tbevent row supplies the event id that the per-type row reuses as its primary key.
      int event = sql("INSERT INTO tbevent (app_id, event_type_id, user_session_id) VALUES (" + app + ", " + note + ", "
          + session + ")");
      sql("INSERT INTO " + table + " VALUES (" + event + ", " + note + ", " + session + ", " + date + ", '" + clobId + "')");
    }
    // the anonymous WebShop session is also in the disabled segment, which a Premium search must not count
    sql("INSERT INTO tbusersessionsegment VALUES (3, 2)");
    cem.update();
  }

  @AfterAll
  static void cleanUp() throws Exception {
    // The tables go first; the deletes then run children before parents: events and event types
    // before the app, the session before its user, and the app before its type.
    sql("DROP TABLE IF EXISTS " + table + ", " + table + "_p");
    sql("DELETE FROM tbevent WHERE app_id IN (SELECT app_id FROM tbapp WHERE app_name = 'DialectApp')");
    sql("DELETE FROM tbevent_type WHERE app_id IN (SELECT app_id FROM tbapp WHERE app_name = 'DialectApp')");
    sql("DELETE FROM tbusersession WHERE kip = 'dialect-kip'");
    sql("DELETE FROM tbuser WHERE username = 'user.dialect-kip'");
    sql("DELETE FROM tbapp WHERE app_name = 'DialectApp'");
    sql("DELETE FROM tbapptype WHERE apptype = 'DialectType'");
    sql("DELETE FROM clob_event_property WHERE id = " + clobId);
    // Removes the segment row added in fixture, so the sample segments are as before for later
    // runs.
    sql("DELETE FROM tbusersessionsegment WHERE user_session_id = 3 AND segment_id = 2");
    cem.update();
  }

  /**
   * Builds an unfiltered search over one application and the given event type or category names.
   */
  static SearchParams params(String application, String... types) {
    SearchParams p = new SearchParams();
    p.setApplication(application);
    p.setEventTypes(types);
    return p;
  }

  /**
   * Narrows p to one calendar year and returns it for chaining.
   */
  static SearchParams in2023(SearchParams p) {
    p.setStartDate("2023-01-01 00:00:00");
    p.setEndDate("2023-12-31 23:59:59");
    return p;
  }

  /**
   * Adds the filter only when property is non-null, so found(p, null, null) counts p as it stands;
   * returns the total count, not the length of one page.
   */
  static int found(SearchParams p, String property, Object value) {
    if (property != null) p.getProperties().put(property, value);
    return cem.eventSearch(p).getNumberOfEvents();
  }

  @Test
  void searchesAnApplicationPageByPage() {
    // Three matching events with a page size of 2 give 2 pages: the first page holds 2 events and
    // page 2 the remaining 1.
    SearchParams p = in2023(params("WebShop", "Purchase", "Login"));
    p.setPageSize(2);
    SearchResult first = cem.eventSearch(p);
    assertEquals(3, first.getNumberOfEvents());
    assertEquals(2, first.getNumberOfPages());
    EventSearchResult lamp = first.getEvents()[0];
    assertEquals("2023-03-01 10:10:00", lamp.getEventDate());
    // The type name carries its category in front of it.
    assertEquals("Sales > Purchase", lamp.getTypeName());
    assertEquals("bob", lamp.getUserName());
    assertEquals("Lamp", lamp.getProperties().get("product"));
    assertEquals("Chrome", first.getEvents()[1].getProperties().get("browser"));

    p.setPage(2);
    // The user and language overloads return the same data as the plain call for the same params.
    SearchResult second = cem.eventSearch("admin", p);
    assertEquals(2, second.getPage());
    assertEquals(1, second.getEvents().length);
    assertEquals("2023-02-01 18:01:00", second.getEvents()[0].getEventDate());
    assertEquals("alice", cem.eventSearch("en", "admin", p).getEvents()[0].getUserName());
  }

  @Test
  void aRepeatedSearchIsServedFromItsLeaseUnlessTheCacheIsOff() {
    SearchParams p = in2023(params("WebShop", "Login"));
    cem.eventSearch(p);
    // The lease id is taken with page 1 and the cache unset; the same lookup after the page-2
    // search and after the cache-on search still finds this object.
    LeasedSearch lease = LeasedSearchManager.getLeasedSearch(EventLeasedSearch.generateId(p));
    p.setPage(2);
    cem.eventSearch(p);
    p.setPage(1);
    p.setUseCache(true);
    cem.eventSearch(p);
    assertSame(lease, LeasedSearchManager.getLeasedSearch(EventLeasedSearch.generateId(p)));
    // With the cache off, the search replaces the lease under the same id.
    p.setUseCache(false);
    cem.eventSearch(p);
    assertNotSame(lease, LeasedSearchManager.getLeasedSearch(EventLeasedSearch.generateId(p)));
  }

  @Test
  void propertyFiltersSelectTheEvents() {
    // Filter values take a plain value, a comparison operator, Between with two bounds, a comma
    // list, or a List of alternatives; each count is out of the three sample purchases.
    assertEquals(1, found(params("WebShop", "Purchase"), "product_", "Lamp"));
    assertEquals(2, found(params("WebShop", "Purchase"), "price_", "> 10"));
    assertEquals(1, found(params("WebShop", "Purchase"), "price_", "< 10"));
    assertEquals(1, found(params("WebShop", "Purchase"), "price_", "= 30"));
    assertEquals(1, found(params("WebShop", "Purchase"), "price_", "Between 10 20"));
    assertEquals(1, found(params("WebShop", "Purchase"), "tags_", "gift,none"));
    assertEquals(2, found(params("WebShop", "Purchase"), "product_", new ArrayList(List.of("Lamp", "Book"))));
    // The username filter matches the event's user across both types.
    assertEquals(3, found(params("WebShop", "Purchase", "Login"), "username", "alice"));
    SearchParams anonymous = params("WebShop", "Purchase", "Login");
    anonymous.getProperties().put("username", "Anonymous");
    SearchResult result = cem.eventSearch(anonymous);
    assertEquals(1, result.getNumberOfEvents());
    // An event without a user is shown as Anonymous, followed by its session label in parentheses.
    assertEquals("Anonymous(user.kip-anon)", result.getEvents()[0].getUserName());
  }

  @Test
  void aFilterValueIsMatchedAsWritten() throws Exception {
    // In a MySQL-style literal the doubled backslash stores a single one, so the column holds the
    // same text as the Java filter value; the finally block puts the row back for the other tests.
    sql("UPDATE e122433purchase SET product_ = 'C:\\\\Pen' WHERE product_ = 'Pen'");
    try {
      assertEquals(1, found(params("WebShop", "Purchase"), "product_", "C:\\Pen"));
    } finally {
      sql("UPDATE e122433purchase SET product_ = 'Pen' WHERE product_ = 'C:\\\\Pen'");
    }
  }

  @Test
  void segmentsGroupsAndCategoriesNarrowTheSearch() {
    SearchParams segment = params("WebShop", "Purchase", "Login");
    // Premium counts 2 of the 3 events, leaving out the anonymous session that fixture placed in
    // the disabled segment.
    segment.setSegments("Premium");
    assertEquals(2, found(segment, null, null));
    SearchParams group = params("WebShop", "Purchase", "Login");
    // A group name given as a segment keeps all 3.
    group.setSegments("Customers");
    assertEquals(3, found(group, null, null));
    // A category name in place of event types selects its types: Sales covers the 3 purchases.
    assertEquals(3, found(params("WebShop", "Sales"), null, null));
  }

  @Test
  void aFilterOnAPropertyNotCommonToTheTypesFindsNothing() {
    // product_ exists only on Purchase, so adding Login leaves no common column, and the result
    // has null events rather than an empty array.
    assertNull(cem.eventSearch(withFilter(params("WebShop", "Purchase", "Login"), "product_")).getEvents());
  }

  static SearchParams withFilter(SearchParams p, String property) {
    p.getProperties().put(property, "x");
    return p;
  }

  @Test
  void sortingFollowsTheFieldAndRefusesInvalidOnes() {
    SearchParams p = in2023(params("WebShop", "Purchase", "Login"));
    // Each sortBy row is a field and a direction; the direction matches regardless of case, as
    // desc shows.
    p.setSortBy(new String[][] {{"eventDate", "ASC"}});
    assertEquals("2023-02-01 18:01:00", cem.eventSearch(p).getEvents()[0].getEventDate());
    p.setSortBy(new String[][] {{"username", "desc"}});
    assertEquals("bob", cem.eventSearch(p).getEvents()[0].getUserName());
    SearchParams byPrice = params("WebShop", "Purchase");
    // Property columns sort too, giving the products from the highest price down.
    byPrice.setSortBy(new String[][] {{"price_", "DESC"}});
    EventSearchResult[] purchases = cem.eventSearch(byPrice).getEvents();
    assertEquals(List.of("Lamp", "Book", "Pen"), List.of(purchases[0].getProperties().get("product"),
        purchases[1].getProperties().get("product"), purchases[2].getProperties().get("product")));
    // A field that is not a plain field name, or an unknown direction, yields a result with 0
    // events instead of an exception.
    p.setSortBy(new String[][] {{"eventDate; DROP TABLE tbuser", ""}});
    assertEquals(0, cem.eventSearch(p).getNumberOfEvents());
    p.setSortBy(new String[][] {{"eventDate", "sideways"}});
    assertEquals(0, cem.eventSearch(p).getNumberOfEvents());
  }

  @Test
  void aSearchLimitKeepsThatManyEventsOfEachType() {
    // searchLimit caps each event type separately: 2 types times 2 gives 4, and Purchase alone
    // returns 2 of its 3.
    TestDb.useSetting("searchLimit", "2");
    try {
      assertEquals(4, cem.eventSearch(params("WebShop", "Purchase", "Login")).getNumberOfEvents());
      assertEquals(2, cem.eventSearch(params("WebShop", "Purchase")).getEvents().length);
    } finally {
      // Reloading the settings drops the override for later tests.
      TestSettings.load();
    }
  }

  @Test
  void datesGroupByTheirGranularityInEachDialect() throws Exception {
    // Builds the queries straight from each dialect's builder; only the MySQL one is run against
    // the database.
    QueryBuilder quarters = new MySQLQueryBuilder("e122433purchase");
    quarters.setDateFilterPattern("quarter");
    quarters.addDateSelector("event_date", "quarter");
    quarters.addCountSelector("event_id", "n");
    quarters.addStartDateCondition("event_date", "2023-01-01 00:00:00");
    quarters.addEndDateCondition("event_date", "2024-01-01 00:00:00");
    quarters.setGroupBy(true);
    // Grouping by quarter reads back the year followed by the quarter number.
    assertEquals("2023 1", TestDb.queryString(quarters.buildQuery()));
    QueryBuilder mssql = new MSSQLQueryBuilder("tbevent");
    mssql.addPropertySelector("app_id", "app");
    mssql.addPropertySelector("'Web'", "kind");
    mssql.setGroupBy(true);
    // The constant selector is left out of the group by, so only app_id appears there.
    assertTrue(mssql.buildQuery().endsWith(" group by app_id"));
    QueryBuilder oracle = new OracleQueryBuilder("tbevent");
    oracle.addDateSelector("event_date", "day");
    // Oracle formats a day with to_char.
    assertTrue(oracle.buildQuery().startsWith("SELECT  to_char(event_date, 'yyyy-mm-dd') as day"));
  }

  @Test
  void theLastHourEndsNowAndClobPropertiesAreFlagged() {
    // With no dates set, both fixture events count.
    assertEquals(2, found(params("DialectApp", "Note"), null, null));
    SearchParams p = params("DialectApp", "Note");
    // The tokens _lastHour_ and _now_ select the last hour up to now, which keeps only the event
    // that is a minute old.
    p.setStartDate("_lastHour_");
    p.setEndDate("_now_");
    SearchResult result = cem.eventSearch(p);
    assertEquals(1, result.getNumberOfEvents());
    assertEquals("Anonymous(user.dialect-kip)", result.getEvents()[0].getUserName());
    // The clob property is flagged and carries the CLOB id, and its name drops the column's
    // trailing underscore.
    assertEquals("clob=body=" + clobId, result.getEvents()[0].getStringProperties());
  }

  @Test
  void tooManyResultsAreReportedUnlessWarningsAreSuppressed() throws Exception {
    // searchLimitWarn is set through AdminServer and removed from TBRTB_PROPERTIES in finally.
    AdminServer.setSProperty(List.of("searchLimitWarn"), "2");
    try {
      SearchResult warned = cem.eventSearch(params("WebShop", "Purchase"));
      // With 3 matches above the warn limit of 2, the page count carries TOO_MANY_RESULTS_CODE,
      // while the count still reports 3 and the page reads 2.
      assertEquals(SearchResult.TOO_MANY_RESULTS_CODE, warned.getNumberOfPages());
      assertEquals(3, warned.getNumberOfEvents());
      assertEquals(2, warned.getPage());
      SearchParams p = params("WebShop", "Purchase");
      // Suppressing warnings returns all 3 events.
      p.setSuppressWarnings(true);
      assertEquals(3, cem.eventSearch(p).getEvents().length);
    } finally {
      sql("DELETE FROM TBRTB_PROPERTIES WHERE propkey = 'searchLimitWarn'");
    }
  }
}
