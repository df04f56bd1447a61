/*
 * Provides JDBC helpers. Resources are closed in the order result sets, statements, connections,
 * with each failure logged rather than thrown. SQL script statements can be run with a recorded
 * outcome for each one. There are also helpers that encode a string into letters, digits and
 * underscores and that crop a string.
 */
package com.zenvalia.realtimebiz;

import com.zenvalia.logging.VLogger;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.TraceConnection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

public class RtbUtils {

  static VLogger logger = VLogger.getVLogger(RtbUtils.class);

  /**
   * These overloads wrap single items into arrays for the general form, which skips null elements.
   */
  public static void jdbcClose(Connection connection) {
    jdbcClose(new Connection[]{connection}, null, null);
  }

  public static void jdbcClose(Connection connection, Statement statement) {
    jdbcClose(new Connection[]{connection}, new Statement[]{statement}, null);
  }

  public static void jdbcClose(Connection connection, Statement statement, ResultSet resultSet) {
    jdbcClose(new Connection[]{connection}, new Statement[]{statement}, new ResultSet[]{resultSet});
  }

  public static void jdbcClose(Connection connection, Statement[] statements, ResultSet[] resultSets) {
    jdbcClose(new Connection[]{connection}, statements, resultSets);
  }

  /**
   * Dependents close before their connections, and each close has its own try so one failure does
   * not stop the rest. Each connection is removed from TraceConnection before it is closed.
   */
  public static void jdbcClose(Connection[] connections, Statement[] statements, ResultSet[] resultSets) {

    if (resultSets != null) {
      for (int i = 0; i < resultSets.length; i++) {
        try {
          if (resultSets[i] != null) {
            resultSets[i].close();
          }
        } catch (SQLException e) {
          logger.error(e);
        }
      }
    }
    if (statements != null) {
      for (int i = 0; i < statements.length; i++) {
        try {
          if (statements[i] != null) {
            statements[i].close();
          }
        } catch (SQLException e) {
          logger.error(e);
        }
      }
    }
    if (connections != null) {
      for (int i = 0; i < connections.length; i++) {
        try {
          if (connections[i] != null) {
            TraceConnection.removeConnection(connections[i]);
            connections[i].close();
          }
        } catch (SQLException e) {
          logger.error(e);
        }
      }
    }

    // If the call is not from Rtb worker, log the number of closed connections
    if (connections != null && Thread.currentThread() != RtbStatusWorker.getInstance().getWorkingThread()) {
      logger.debug(connections.length + " JDBC Connection(s) closed");
    }
  }

  // It executes a collection of statements
  public static Collection executeSqlStatements(Connection connection, Collection statements) {
    Collection result = new ArrayList();
    Statement statement = null;
    try {
      statement = connection.createStatement();
      Iterator it = statements.iterator();
      while (it.hasNext()) {
        String statementText = (String) it.next();
        // Strip a trailing GO batch separator
        if (statementText.endsWith("\nGO")) {
          // The GO separator is stripped before the terminator, so "x;\nGO" becomes "x".
          statementText = statementText.substring(0, statementText.length() - 3);
        }
        if (statementText.endsWith(";") || statementText.endsWith("/")) {
          statementText = statementText.substring(0, statementText.length() - 1);
        }
        Properties executionResult = new Properties();
        try {
          statement.execute(statementText);
          executionResult.put("status", "success");
        } catch (SQLException e) {
          executionResult.put("status", "error");
          executionResult.put("error", e.getMessage());
          logger.error("Executing SQL: " + statementText, e);
        }
        result.add(executionResult);
      }
    } catch (SQLException e) {
      logger.error(e);
    } finally {
      if (statement != null) {
        try {
          statement.close();
        } catch (SQLException e) {
          logger.error(e);
        }
      }
    }

    return result;
  }

  /**
   * Spaces become underscores before URL encoding, and then %, *, . and - become _P, _A, _D and
   * _S. For example "a b.c" gives "a_b_Dc", and "x/y" gives "x%2Fy", then "x_P2Fy".
   */
  public static String sqlEncode(String value) throws UnsupportedEncodingException {
    value = URLEncoder.encode(value.replaceAll(" ", "_"), "UTF-8");
    value = value.replaceAll("\\%", "_P");
    value = value.replaceAll("\\*", "_A");
    value = value.replaceAll("\\.", "_D");
    value = value.replaceAll("\\-", "_S");
    return value;
  }

  public static String crop(String str, int length) {
    // crop("abcdef", 3) gives "abc", and crop("ab", 5) gives "ab".
    return str.substring(0, Math.min(length, str.length()));
  }
}
