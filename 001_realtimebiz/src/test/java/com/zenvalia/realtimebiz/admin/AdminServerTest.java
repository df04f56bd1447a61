/*
 * Checks AdminServer's stored properties against the shared database. A dotted path is stored as
 * one key in TBRTB_PROPERTIES, a second write replaces the first, and the application flags give
 * defaults until rows override them. CLEANUP runs before and after all tests, so the flag test
 * starts from the defaults rather than from rows an earlier run left.
 */
package com.zenvalia.realtimebiz.admin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

import com.zenvalia.realtimebiz.TestDb;
import com.zenvalia.realtimebiz.TestSettings;
import com.zenvalia.realtimebiz.admin.j2ee.AdminServerContext;

public class AdminServerTest {

  /**
   * LIKE 'dbtest.%' takes every key the tests write under dbtest. The IN list takes the three flag
   * keys that the last test sets.
   */
  private static final String CLEANUP = "DELETE FROM TBRTB_PROPERTIES WHERE propkey LIKE 'dbtest.%' "
      + "OR propkey IN ('extAppTypes', 'creationAppTypes', 'applicationCreation')";

  @BeforeAll
  public static void load() throws Exception {
    TestSettings.load();
    TestDb.execute(CLEANUP);
  }

  @AfterAll
  public static void removeRows() throws Exception {
    TestDb.execute(CLEANUP);
  }

  private static List path(String dotted) {
    // The dot is escaped because split takes a regular expression: "dbtest.reports.limit" gives
    // [dbtest, reports, limit].
    return Arrays.asList(dotted.split("\\."));
  }

  @Test
  public void theContextCreatesTheServerThatStoresPropertiesUnderTheDottedPath() throws Exception {
    // A mocked ServletContext is enough for contextInitialized to create the server.
    new AdminServerContext().contextInitialized(new ServletContextEvent(Mockito.mock(ServletContext.class)));
    assertTrue(AdminServer.setSProperty(path("dbtest.reports.limit"), "10"));
    assertEquals("10", AdminServer.getSProperty(path("dbtest.reports.limit")));
    // The list of parts is stored joined by dots, as a single key in the table.
    assertEquals("10", TestDb.queryString("SELECT propvalue FROM TBRTB_PROPERTIES WHERE propkey = 'dbtest.reports.limit'"));
  }

  @Test
  public void settingAgainReplacesTheValueAndAMissingPathGivesNullOrTheDefault() {
    AdminServer.setSProperty(path("dbtest.mode"), "first");
    AdminServer.setSProperty(path("dbtest.mode"), "second");
    assertEquals("second", AdminServer.getSProperty(path("dbtest.mode"), "default"));
    assertNull(AdminServer.getSProperty(path("dbtest.missing")));
    assertEquals("default", AdminServer.getSProperty(path("dbtest.missing"), "default"));
  }

  @Test
  public void applicationFlagsGiveTheDefaultsThenTheStoredValuesWithTypeListsSplitOnCommas() {
    Hashtable flags = AdminServer.getSApplicationFlags();
    assertEquals("enabled", flags.get("applicationManagement"));
    assertEquals("disabled", flags.get("applicationCreation"));
    assertEquals("disabled", flags.get("indicators"));
    // The default type list is empty, and splitting it on commas gives one empty string rather
    // than no elements.
    assertArrayEquals(new String[] {""}, (String[]) flags.get("extAppTypes"));
    assertArrayEquals(new String[] {"Web", "Audit", "Standalone application"}, (String[]) flags.get("creationAppTypes"));

    AdminServer.setSProperty(Collections.singletonList("applicationCreation"), "enabled");
    AdminServer.setSProperty(Collections.singletonList("extAppTypes"), "Kiosk,Mobile");
    AdminServer.setSProperty(Collections.singletonList("creationAppTypes"), "Web");
    flags = AdminServer.getSApplicationFlags();
    assertEquals("enabled", flags.get("applicationCreation"));
    // "Kiosk,Mobile" splits on its comma into two types.
    assertArrayEquals(new String[] {"Kiosk", "Mobile"}, (String[]) flags.get("extAppTypes"));
    assertArrayEquals(new String[] {"Web"}, (String[]) flags.get("creationAppTypes"));
  }
}
