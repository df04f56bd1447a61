/*
 * Checks the database status worker against the live test database. The worker writes an "OK" row
 * for this host, tells listeners once when the login starts failing, and tells them again once it
 * works. The connection tracer lists a connection only while it is open. Settings are restored in
 * a finally block, so a failed assertion cannot leave the wrong password in place.
 */
package com.zenvalia.realtimebiz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zenvalia.realtimebiz.commons.domain.persistence.sql.TraceConnection;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.factory.ConnectorFactory;

/** The worker checks every StatusWorker.interval ms (1000 in the shipped settings). */
public class RtbStatusWorkerTest {

  @BeforeAll
  public static void load() {
    TestSettings.load();
  }

  /**
   * Polls every 100 ms for up to 15 s and returns quietly on timeout; the assertions that follow
   * report the failure.
   */
  private static void waitFor(List calls, String call) throws InterruptedException {
    for (int i = 0; i < 150 && !calls.contains(call); i++) {
      Thread.sleep(100);
    }
  }

  @Test
  public void writesItsCheckRowAndTellsListenersWhenTheDatabaseGoesDownAndComesBack() throws Exception {
    // Synchronized because the worker's thread adds to the list while the test thread reads it.
    final List calls = Collections.synchronizedList(new ArrayList());
    RtbStatusWorker worker = RtbStatusWorker.getInstance();
    worker.addListener(new RtbStatusListener() {
      public void databaseIsUp() {
        calls.add("up");
      }

      public void databaseIsDown() {
        calls.add("down");
      }
    });
    // The escaped underscores match literal underscores in LIKE, so only keys of the form
    // RtbStatusWorker_<host>_... match.
    String checkRow = "SELECT propvalue FROM TBRTB_PROPERTIES WHERE propkey LIKE 'RtbStatusWorker\\_"
        + InetAddress.getLocalHost().getHostName() + "\\_%'";
    for (int i = 0; i < 50 && TestDb.queryString(checkRow) == null; i++) {
      Thread.sleep(100);
    }
    assertEquals("OK", TestDb.queryString(checkRow));

    TestDb.useWrongPassword();
    try {
      waitFor(calls, "down");
      assertFalse(worker.isDatabaseRunning());
    }
    finally {
      TestSettings.load();
    }
    waitFor(calls, "up");
    assertTrue(worker.isDatabaseRunning());
    // Exactly one down and one up: adding the listener reports nothing, and each change is
    // reported once.
    assertEquals(Arrays.asList(new String[] {"down", "up"}), calls);
  }

  @Test
  public void openConnectionsAreListedUntilClosed() {
    Connection connection = ConnectorFactory.getConnection();
    assertNotNull(connection);
    assertTrue(TraceConnection.printOpenConnections().contains("openConnectionsAreListedUntilClosed"));
    RtbUtils.jdbcClose(connection);
    assertFalse(TraceConnection.printOpenConnections().contains("openConnectionsAreListedUntilClosed"));
  }
}
