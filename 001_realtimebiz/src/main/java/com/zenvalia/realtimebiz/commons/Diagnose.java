/*
 * Checks database reachability and lists application names by querying table tbapp. Each method
 * gets its own connection from ConnectorFactory and releases it in a finally block through
 * RtbUtils.jdbcClose, whether or not the query throws.
 */
package com.zenvalia.realtimebiz.commons;

import com.zenvalia.kiron.rmi.RemoteObject;
import com.zenvalia.logging.VLogger;
import com.zenvalia.realtimebiz.RtbUtils;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.factory.ConnectorFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Diagnose tasks implementation.
 */
public class Diagnose implements RemoteObject {

  static VLogger logger = VLogger.getVLogger(Diagnose.class);
  
  /**
   * Tests the database connection by executing a simple select statement.
   * 
   * @return true if the query is executed successfully
   */
  public static boolean testDatabaseConnection() {

    Connection connection = null;
    Statement statement = null;

    try {
      connection = ConnectorFactory.getConnection();
      statement = connection.createStatement();
      // Returns what execute reports, true when the query yields a result set; any exception,
      // including a failed connection, is logged and becomes false.
      return statement.execute("select * from tbapp");
    } catch (Exception e) {
      logger.error(e);
      return false;
    } finally {
      RtbUtils.jdbcClose(connection, statement);
    }
  }

  public static Collection getAllApplications() {
    ArrayList result = new ArrayList();
    Connection connection = null;
    Statement statement = null;
    ResultSet rs = null;

    try {
      connection = ConnectorFactory.getConnection();
      statement = connection.createStatement();
      statement.execute("select * from tbapp");
      rs = statement.getResultSet();

      // On an SQLException the names read so far are still returned, so an empty or short list can
      // also mean a failed query.
      while (rs.next())
      {
        result.add(rs.getString("app_name"));
      }
    } catch (SQLException e) {
      logger.error(e);
    } finally {
      RtbUtils.jdbcClose(connection, statement, rs);
    }

    return result;
  }

}
