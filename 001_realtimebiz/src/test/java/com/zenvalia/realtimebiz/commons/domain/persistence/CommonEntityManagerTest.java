/*
 * Tests the common entity manager against the sample data: applications, groups, segments,
 * perspectives, event types and user sessions. One manager is shared by the class and obtained
 * after the settings load. Most tests only read. The two that insert rows use ids from 9101 up and
 * remove them in finally blocks, and the application test calls update so the cached model drops
 * the deleted row.
 */
package com.zenvalia.realtimebiz.commons.domain.persistence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zenvalia.realtimebiz.TestDb;
import com.zenvalia.realtimebiz.TestSettings;
import com.zenvalia.realtimebiz.commons.domain.Application;
import com.zenvalia.realtimebiz.commons.domain.ApplicationGroup;
import com.zenvalia.realtimebiz.commons.domain.EventType;
import com.zenvalia.realtimebiz.commons.domain.Perspective;
import com.zenvalia.realtimebiz.commons.domain.UserSession;
import com.zenvalia.realtimebiz.commons.domain.persistence.factory.CommonEntityManagerFactory;

/** The RTB model read from the sample data (sql/mysql/sample-data.sql). */
public class CommonEntityManagerTest {

  /**
   * Shared by every test, so an update in one test changes what later tests read from it.
   */
  private static CommonEntityManager cem;

  @BeforeAll
  public static void load() {
    TestSettings.load();
    cem = CommonEntityManagerFactory.getCommonEntityManager();
  }

  /**
   * Picks the name getter by runtime type; any item that is not an event type, perspective or
   * application is cast to ApplicationGroup.
   */
  private static List names(Collection items) {
    List res = new ArrayList();
    for (Iterator it = items.iterator(); it.hasNext();) {
      Object item = it.next();
      res.add(item instanceof EventType ? ((EventType) item).getEventTypeName()
          : item instanceof Perspective ? ((Perspective) item).getName()
          : item instanceof Application ? ((Application) item).getName() : ((ApplicationGroup) item).getName());
    }
    return res;
  }

  @Test
  public void applicationsAreFoundByNameIdAndTypeWithTheirTypeAndProperties() {
    Application app = cem.getApplication("WebShop");
    // WebShop has id 1 and type Web, and the type's properties carry the icon file.
    assertEquals(1, app.getId());
    assertEquals("Web", app.getApplicationType().getTypeName());
    assertEquals("web.png", app.getApplicationType().getProperties().getProperty("icon"));
    assertEquals("WebShop", cem.getApplication(1).getName());
    assertTrue(names(cem.getApplicationsByType("Web")).contains("WebShop"));
    assertTrue(cem.getApplicationsNames().contains("WebShop"));
    assertTrue(cem.getApplicationTypes().contains("Web"));
    // An unknown id yields null rather than an exception.
    assertNull(cem.getApplication(-5));
  }

  @Test
  public void groupsAndEnabledSegmentsBelongToTheirApplication() {
    Application app = cem.getApplication("WebShop");
    assertTrue(names(app.getGroups().values()).contains("Customers"));
    // Premium is the only entry in the segments map; Customers is a group and sits in the groups
    // map instead.
    assertEquals(Arrays.asList(new String[] {"Premium"}), new ArrayList(app.getSegments().keySet()));
    Collection names = cem.getSegmentsNamesByApp("WebShop");
    // Names by application cover both segments and groups but leave out Retired.
    assertTrue(names.contains("Premium") && names.contains("Customers") && !names.contains("Retired"));
    assertTrue(cem.getSegmentsNames().containsAll(names));
    assertEquals("Customers", cem.getGroupName(1));
    assertEquals("Premium", cem.getSegmentName(1));
    assertNull(cem.getGroupName(-5));
  }

  @Test
  public void segmentAndGroupNamesAreToldApart() {
    // Global and the null entry fall out of both filters, leaving one segment and one group.
    String[] asked = new String[] {"Premium", "Customers", "Global", null};
    assertEquals(Arrays.asList(new String[] {"Premium"}), cem.filterPureSegments("WebShop", asked));
    assertEquals(Arrays.asList(new String[] {"Customers"}), cem.filterGroupSegments("WebShop", asked));
    // The answer is 1 for a segment, 2 for a group and -1 for neither.
    assertEquals(1, cem.isGroupOrSegment("WebShop", "Premium"));
    assertEquals(2, cem.isGroupOrSegment("WebShop", "Customers"));
    assertEquals(-1, cem.isGroupOrSegment("WebShop", "Nobody"));
    assertEquals(1, cem.getSegmentId("WebShop", "Premium"));
    // A group name gives -1 here, so segment and group ids need separate lookups.
    assertEquals(-1, cem.getSegmentId("WebShop", "Customers"));
    assertEquals(1, cem.getGroupId("WebShop", "Customers"));
  }

  @Test
  public void perspectivesAreOnePerApplicationTypeThenTheFixedOnes() {
    List names = names(cem.getPerspectives());
    assertTrue(names.contains("Web"));
    // The last five perspectives are fixed and in this order, after the per-type ones such as Web.
    assertEquals(Arrays.asList(new String[] {"Admin", "Survey", "Publishing", "DataMining", "Help"}),
        names.subList(names.size() - 5, names.size()));
  }

  @Test
  public void eventTypesComeInTheirOrderWithCategoriesReportsAndProperties() {
    // Purchase comes before Login, so the order is not alphabetical.
    assertEquals(Arrays.asList(new String[] {"Purchase", "Login"}), names(cem.getEventTypes("WebShop")));
    // The lowercase "purchase" still finds the Purchase type with id 2.
    EventType purchase = cem.getEventType("WebShop", "purchase");
    assertEquals(2, purchase.getId());
    assertEquals("Sales > Purchase", purchase.getHierarchicalEventTypeName());
    assertArrayEquals(new String[] {"evolution", "top", "distribution"}, purchase.getReportsAvailable());
    // Escaped names add an underscore to each property; isRequired, getPropertySize and
    // getPropertyType take the escaped form.
    assertArrayEquals(new String[] {"product_", "price_", "tags_"}, purchase.getEscapedEventTypeProperties());
    assertArrayEquals(new String[] {"product", "price", "tags"}, purchase.getEventTypeProperties());
    // tags is missing here because only product and price are data-minable.
    assertArrayEquals(new String[] {"product_", "price_"}, purchase.getEscapedDataMinableProperties());
    assertTrue(purchase.isRequired("product_") && !purchase.isRequired("price_"));
    assertEquals(100, purchase.getPropertySize("product_"));
    assertEquals("number", cem.getPropertyType("WebShop", "Purchase", "price_"));
    EventType login = cem.getEventType(4);
    assertEquals("Access > Login", login.getHierarchicalEventTypeName());
    assertArrayEquals(new String[] {"evolution", "top"}, login.getReportsAvailable());
    // The all-applications type for Web must list the same event types, in the same order, as
    // WebShop.
    assertEquals(names(cem.getEventTypes("WebShop")),
        names(cem.getEventTypes(Application.createAllApplicationsType("Web"))));
  }

  @Test
  public void eventTypesReloadedFromTheDatabaseEqualTheOnesBefore() {
    // The set comparison relies on equals and hashCode matching the event types read back after
    // the reload.
    Set before = new HashSet(cem.getEventTypes("WebShop"));
    cem.update();
    assertTrue(before.containsAll(cem.getEventTypes("WebShop")));
  }

  @Test
  public void usersAndTheirLastSessionsAreReadByNameAndKip() {
    assertEquals(1, cem.getUser("alice").getId());
    assertNull(cem.getUser("nobody"));
    // The user is found through the KIP stored for its last session.
    assertEquals(1, cem.getUserFromLastSession("kip-alice").getId());
    UserSession session = cem.getLastOpenSession("kip-alice");
    assertEquals(1, session.getId());
    assertEquals(1, session.getUser().getId());
    assertEquals("WebShop", session.getCurrentApplication().getName());
    assertTrue(session.containsApplication("WebShop"));
    // bob has no open session, so null comes back.
    assertNull(cem.getLastOpenSession("kip-bob"));
    session = cem.getLastOpenSessionByUsername("alice");
    assertEquals(1, session.getId());
    assertEquals("kip-alice", session.getKip());
  }

  @Test
  public void theLastOpenSessionIsTheNewestOfSeveral() throws Exception {
    // One user gets two sessions, an hour old and a minute old. Session 9102 is newest by
    // stardate, so both lookups must return it.
    TestDb.execute(new String[] {
        "INSERT INTO tbuser (user_id, username, user_lastkip) VALUES (9101, 'dbtest.user', 'kip-dbtest')",
        "INSERT INTO tbusersession (user_session_id, user_id, kip, stardate) VALUES "
            + "(9101, 9101, 'kip-dbtest', NOW() - INTERVAL 1 HOUR), (9102, 9101, 'kip-dbtest', NOW() - INTERVAL 1 MINUTE)",
        "INSERT INTO tbusersessionapp VALUES (9101, 1), (9102, 1)"});
    try {
      assertEquals(9102, cem.getLastOpenSession("kip-dbtest").getId());
      assertEquals(9102, cem.getLastOpenSessionByUsername("dbtest.user").getId());
    }
    finally {
      // Child rows go first: session applications, then sessions, then the user.
      TestDb.execute(new String[] {"DELETE FROM tbusersessionapp WHERE user_session_id IN (9101, 9102)",
          "DELETE FROM tbusersession WHERE user_id = 9101", "DELETE FROM tbuser WHERE user_id = 9101"});
    }
  }

  @Test
  public void aNewApplicationIsPickedUpFromTheDatabase() throws Exception {
    TestDb.execute("INSERT INTO tbapp (app_id, apptype_id, app_name) VALUES (9101, 1, 'DbTestApp')");
    try {
      // The row was inserted behind the manager, so its cached names still lack DbTestApp.
      assertFalse(cem.getApplicationsNames().contains("DbTestApp"));
      // asked for at once by two holders of the read lock: neither may wait for the other's to update
      Callable<Collection> lookup = () -> cem.filterPureSegments("DbTestApp", new String[] {"Premium"});
      // invokeAll cancels any task still running after ten seconds, so a cancelled future means
      // the two lookups blocked each other.
      List<Future<Collection>> lookups = Executors.newFixedThreadPool(2).invokeAll(List.of(lookup, lookup), 10, TimeUnit.SECONDS);
      assertFalse(lookups.get(0).isCancelled() || lookups.get(1).isCancelled());
      // After the lookups the new application is known by name with id 9101 and listed under Web.
      assertEquals(9101, cem.getApplication("DbTestApp").getId());
      assertTrue(names(cem.getApplicationsByType("Web")).contains("DbTestApp"));
      // equal by id, as one renamed
      assertTrue(new HashSet(cem.getApplications()).contains(new Application(9101, 0, 1, "DbTestRenamed", null, false)));
    }
    finally {
      TestDb.execute("DELETE FROM tbapp WHERE app_id = 9101");
      // The update makes the shared manager forget the deleted row, as the assertion after finally
      // checks.
      cem.update();
    }
    assertFalse(cem.getApplicationsNames().contains("DbTestApp"));
  }
}
