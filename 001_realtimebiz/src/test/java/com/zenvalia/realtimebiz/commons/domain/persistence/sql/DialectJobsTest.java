/*
 * Runs persistence jobs on the live database through the MySQL dialect classes: CLOB storage, tip
 * preferences and default skins, user group edits, session removal and event resolution. One
 * common entity manager is shared by the class. count reads a single number over JDBC, so tests
 * can check rows the manager wrote. sql from EventSearchTest runs setup and cleanup statements,
 * and its int result serves here as the new row's id.
 */
package com.zenvalia.realtimebiz.commons.domain.persistence.sql;

import static com.zenvalia.realtimebiz.commons.domain.persistence.sql.EventSearchTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvalia.realtimebiz.TestSettings;
import com.zenvalia.realtimebiz.bousers.BoUser;
import com.zenvalia.realtimebiz.bousers.BoUserManager;
import com.zenvalia.realtimebiz.bousers.persistence.factory.BoUserEntityManagerFactory;
import com.zenvalia.realtimebiz.commons.domain.CLOBEventProperty;
import com.zenvalia.realtimebiz.commons.domain.EventValue;
import com.zenvalia.realtimebiz.commons.domain.RTBSkin;
import com.zenvalia.realtimebiz.commons.domain.UserGroup;
import com.zenvalia.realtimebiz.commons.domain.persistence.CommonEntityManager;
import com.zenvalia.realtimebiz.commons.domain.persistence.factory.CommonEntityManagerFactory;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.factory.ConnectorFactory;

import com.zenvalia.realtimebiz.commons.domain.persistence.sql.mysql.MySQLCLOBStringWriter;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 5 (server side), 14 (database side), 17 to 20 through the MySQL dialect on MariaDB. */
class DialectJobsTest {

  static CommonEntityManager cem;

  @BeforeAll
  static void settings() {
    TestSettings.load();
    cem = CommonEntityManagerFactory.getCommonEntityManager();
  }

  /**
   * Returns the first column of the first row; the result of next is not checked.
   */
  static int count(String query) throws Exception {
    try (Connection c = ConnectorFactory.getConnection(); Statement s = c.createStatement()) {
      ResultSet rs = s.executeQuery(query);
      rs.next();
      return rs.getInt(1);
    }
  }

  @Test
  void aClobWrittenThroughNewClobReadsBack() throws Exception {
    // The text spans two appends with a newline in the first, so reading back checks line
    // splitting across append boundaries.
    CLOBEventProperty clob = cem.newCLOB();
    clob.append("first line\nsecond ");
    clob.append("line");
    clob.flush();
    clob.close();
    CLOBEventProperty read = cem.getCLOB(clob.getId());
    assertEquals("first line", read.readLine());
    assertEquals("second line", read.readLine());
    assertNull(read.readLine());
    // as UPDATETEXT from offset 0: writing a fetched CLOB rewrites its text
    read.append("rewritten");
    read.close();
    assertEquals("rewritten", cem.getCLOB(clob.getId()).readLine());
    // An id with no stored row gives null.
    assertNull(cem.getCLOB("-1"));
    // A writer whose connection is already closed must report the failure as an IOException when
    // written to.
    Connection lost = ConnectorFactory.getConnection();
    Writer writer = new MySQLCLOBStringWriter(lost, Integer.parseInt(clob.getId()));
    lost.close();
    assertThrows(IOException.class, () -> writer.write("never stored"));
    sql("DELETE FROM clob_event_property WHERE id = " + clob.getId());
  }

  @Test
  void theTipSettingCreatesTheBackOfficeUserAndPreferencesWhenMissing() throws Exception {
    BoUserManager manager = new BoUserManager();
    BoUser user = new BoUser("dialect-bo", null);
    try {
      // The user has no row yet, so the first read answers false.
      assertFalse(manager.getTipSetting(user));
      manager.setTipSetting(user, false);
      // setTipSetting created the back-office user and exactly one prefs row holding display_tip
      // 0.
      assertEquals(1, count("SELECT COUNT(*) FROM tbconsole_users_prefs p, tbbouser u"
          + " WHERE p.user_id = u.bo_user_id AND u.user_name = 'dialect-bo' AND p.display_tip = 0"));
      manager.setTipSetting(user, true);
      // The second set changes the stored value instead of failing on the existing rows.
      assertTrue(manager.getTipSetting(user));
      // The user is already stored by now, so adding it again returns false.
      assertFalse(BoUserEntityManagerFactory.getBoUserEntityManager().addBoUser(user));
      // The default skin is stored on the prefs row created for the back-office user.
      cem.setUserDefaultSkin("dialect-bo", 1);
      assertEquals(1, cem.getUserDefaultSkin("dialect-bo"));
    } finally {
      // Prefs go before the user because they are found through its bo_user_id.
      sql("DELETE FROM tbconsole_users_prefs WHERE user_id IN (SELECT bo_user_id FROM tbbouser WHERE user_name = 'dialect-bo')");
      sql("DELETE FROM tbbouser WHERE user_name = 'dialect-bo'");
    }
  }

  /**
   * Scans the manager's groups by id and gives null when none matches.
   */
  static UserGroup group(int id) {
    for (Iterator it = cem.getUserGroups().iterator(); it.hasNext(); ) {
      UserGroup group = (UserGroup) it.next();
      if (group.getId() == id) return group;
    }
    return null;
  }

  static boolean webShopHasGroup(String name) {
    return cem.getApplication("WebShop").getGroups().containsKey(name);
  }

  @Test
  void userGroupsAreAddedUpdatedAndRemoved() {
    // Passing WebShop links the new group to that application, which lists it right away.
    int id = cem.addUserGroup("DialectGroup", "first", new ArrayList(List.of("WebShop"))).getId();
    try {
      assertTrue(webShopHasGroup("DialectGroup"));
      // An empty list unlinks every application; update runs before each read so the fetched group
      // shows the stored change.
      assertTrue(cem.updateUserGroup(id, "DialectGroup2", "second", new ArrayList()));
      cem.update();
      assertEquals("DialectGroup2", group(id).getName());
      assertEquals("second", group(id).getDescription());
      assertEquals(List.of(), group(id).getAssociatedApplications());
      // Relinking WebShop makes the renamed group appear in its groups under the new name.
      assertTrue(cem.updateUserGroup(id, "DialectGroup2", "second", new ArrayList(List.of("WebShop"))));
      cem.update();
      assertEquals(List.of("WebShop"), group(id).getAssociatedApplications());
      assertTrue(webShopHasGroup("DialectGroup2"));
    } finally {
      // Removal runs even when an assertion failed, so the group never outlives the test.
      assertTrue(cem.removeUserGroup(id));
    }
    // The group is gone from the manager at once and stays gone after a reload.
    assertNull(group(id));
    cem.update();
    assertNull(group(id));
  }

  static RTBSkin skin(int id) {
    for (Iterator it = cem.getRTBSkins().iterator(); it.hasNext(); ) {
      RTBSkin skin = (RTBSkin) it.next();
      if (skin.getId() == id) return skin;
    }
    return null;
  }

  @Test
  void skinsAreListedAddedUpdatedAndAUsersDefault() throws Exception {
    // Sample skin 1 is Default, and it is admin's default skin.
    assertEquals("Default", skin(1).getName());
    assertEquals(1, cem.getUserDefaultSkin("admin"));
    RTBSkin added = new RTBSkin(0, "DialectSkin", 1, 0.25f, 2, 3, 4, 5, 6, 7, 8);
    // The id passed in is 0; addSkin returns the generated id, which is above 1 because skin 1
    // already exists.
    int id = cem.addSkin(added);
    try {
      assertTrue(id > 1);
      assertEquals(0.25f, skin(id).getHighlightAlpha());
      // updateSkin works by id, so the generated id is set before renaming.
      added.setId(id);
      added.setName("DialectSkin2");
      added.setTextColor(9);
      cem.updateSkin(added);
      assertEquals("DialectSkin2", skin(id).getName());
      assertEquals(9, skin(id).getTextColor());
      // A prefs row inserted without a skin answers -1 until one is set; a username with no row
      // also answers -1.
      sql("INSERT INTO tbconsole_users_prefs (user_id, username) VALUES (0, 'dialect-skin')");
      assertEquals(-1, cem.getUserDefaultSkin("dialect-skin"));
      cem.setUserDefaultSkin("dialect-skin", id);
      assertEquals(id, cem.getUserDefaultSkin("dialect-skin"));
      assertEquals(-1, cem.getUserDefaultSkin("nobody"));
    } finally {
      // The prefs row goes before the skin it points to.
      sql("DELETE FROM tbconsole_users_prefs WHERE username = 'dialect-skin'");
      sql("DELETE FROM tbskin WHERE skin_id = " + id);
    }
  }

  @Test
  void removingASessionRemovesItsEventsRowsAndUser() throws Exception {
    // Builds a chain of user, session, session link, tbevent row and purchase table row. Each sql
    // returns the new id that the next insert uses.
    int user = sql("INSERT INTO tbuser (username) VALUES ('user.dialect-gone')");
    int session = sql("INSERT INTO tbusersession (user_id, kip, stardate) VALUES (" + user + ", 'dialect-gone', NOW())");
    sql("INSERT INTO tbusersessionapp VALUES (" + session + ", 1)");
    int event = sql("INSERT INTO tbevent (app_id, event_type_id, user_session_id) VALUES (1, 2, " + session + ")");
    sql("INSERT INTO e122433purchase (event_id, event_type_id, user_session_id, event_date, product_) VALUES ("
        + event + ", 2, " + session + ", NOW(), 'Gone')");
    // Removing the session must clear every row of the chain, including the user.
    cem.removeSession(session);
    assertEquals(0, count("SELECT COUNT(*) FROM e122433purchase WHERE user_session_id = " + session));
    assertEquals(0, count("SELECT COUNT(*) FROM tbevent WHERE user_session_id = " + session));
    assertEquals(0, count("SELECT COUNT(*) FROM tbusersessionapp WHERE user_session_id = " + session));
    assertEquals(0, count("SELECT COUNT(*) FROM tbusersession WHERE user_session_id = " + session));
    assertEquals(0, count("SELECT COUNT(*) FROM tbuser WHERE user_id = " + user));
  }

  @Test
  void resolvingAnEventGivesItsDataMiningValuesApplicationAndType() throws Exception {
    try (Connection c = ConnectorFactory.getConnection()) {
      // The helper uses the test's own connection, which the try closes after resolving.
      EventResolverHelper helper = new EventResolverHelper(c, cem);
      // Purchase event 5 resolves to its data-minable values, then the application and event type
      // names.
      EventValue lamp = cem.resolveEvent(2, 5, new Object[] {helper});
      assertEquals("Purchase", lamp.getEventName());
      assertEquals(List.of("product", "price", "application", "eventType"), lamp.getProperties());
      assertEquals(List.of("Lamp", "30", "WebShop", "Purchase"), lamp.getValues());
      // Login event 1 resolves to a single property value plus the two names.
      assertEquals(List.of("Firefox", "WebShop", "Login"), cem.resolveEvent(4, 1, new Object[] {helper}).getValues());
      // An unknown event type id gives null.
      assertNull(cem.resolveEvent(99, 5, new Object[] {helper}));
      // The extra argument must be an EventResolverHelper; a String makes resolveEvent throw
      // IllegalArgumentException.
      assertThrows(IllegalArgumentException.class, () -> cem.resolveEvent(2, 5, new Object[] {"helper"}));
    }
  }
}
