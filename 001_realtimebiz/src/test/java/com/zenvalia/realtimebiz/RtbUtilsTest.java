/*
 * Runs five statements through RtbUtils.executeSqlStatements on a real connection and checks that
 * one status set comes back per statement, in order.
 */
package com.zenvalia.realtimebiz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.zenvalia.realtimebiz.commons.domain.persistence.sql.factory.ConnectorFactory;

public class RtbUtilsTest {

  @Test
  public void executeSqlStatementsStripsTheTerminatorAndReportsEachResult() {
    TestSettings.load();
    Connection connection = ConnectorFactory.getConnection();
    try {
      // Each string ends in a different terminator: ";", a GO line, "/", or ";" then GO. DO
      // evaluates its expression without a result set, so only the malformed last one should fail.
      // The copy into an ArrayList lets the results be read by position.
      List results = new ArrayList(RtbUtils.executeSqlStatements(connection,
          Arrays.asList(new String[] {"DO 1;", "DO 2\nGO", "DO 3/", "DO 4;\nGO", "DO nonsense("})));
      assertEquals(5, results.size());
      for (int i = 0; i < 4; i++) {
        assertEquals("success", ((Properties) results.get(i)).getProperty("status"), "statement " + i);
      }
      Properties error = (Properties) results.get(4);
      assertEquals("error", error.getProperty("status"));
      assertTrue(error.getProperty("error").contains("SQL syntax"));
    }
    finally {
      RtbUtils.jdbcClose(connection);
    }
  }
}
