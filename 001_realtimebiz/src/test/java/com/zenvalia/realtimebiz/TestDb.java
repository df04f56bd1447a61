package com.zenvalia.realtimebiz;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import com.zenvalia.realtimebiz.commons.ApplicationProperties;
import com.zenvalia.realtimebiz.commons.CommonResources;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.factory.ConnectorFactory;

/**
 * Test rows in the shared database, and changed settings, such as ones that point at a database
 * that refuses the login (restore them with TestSettings.load()).
 */
public class TestDb {

  /**
   * Runs the statements in order on one Statement. The first failure skips the rest, and the
   * connection is closed either way.
   */
  public static void execute(String[] sql) throws SQLException {
    Connection connection = ConnectorFactory.getConnection();
    Statement statement = connection.createStatement();
    try {
      for (int i = 0; i < sql.length; i++) {
        statement.execute(sql[i]);
      }
    }
    finally {
      RtbUtils.jdbcClose(connection, statement);
    }
  }

  public static void execute(String sql) throws SQLException {
    execute(new String[] {sql});
  }

  /** First column of the first row, null when there is none. */
  public static String queryString(String sql) throws SQLException {
    Connection connection = ConnectorFactory.getConnection();
    Statement statement = connection.createStatement();
    ResultSet rs = statement.executeQuery(sql);
    try {
      // Rows after the first are ignored.
      return rs.next() ? rs.getString(1) : null;
    }
    finally {
      RtbUtils.jdbcClose(connection, statement, rs);
    }
  }

  /**
   * Connections fail from here until TestSettings.load() restores the settings.
   */
  public static void useWrongPassword() {
    useSetting("DB.password", "wrong-password");
  }

  /** The shipped main settings with one of them changed. */
  public static void useSetting(String name, String value) {
    // Copies the shipped MAIN group, so the Properties held by ConfigurationManager stay
    // unchanged.
    Properties changed = new Properties();
    changed.putAll(ConfigurationManager.get().getProperties(CommonResources.MAIN));
    changed.setProperty(name, value);
    // Only ApplicationProperties sees the change. ConfigurationManager still serves the shipped
    // values.
    ApplicationProperties.load(changed);
  }
}
