/*
 * Checks the database diagnostics against the sample data: a reachable database answers true and
 * lists WebShop, while a refused login answers false.
 */
package com.zenvalia.realtimebiz.commons;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zenvalia.realtimebiz.TestDb;
import com.zenvalia.realtimebiz.TestSettings;

public class DiagnoseTest {

  @BeforeEach
  public void load() {
    TestSettings.load();
  }

  @Test
  public void theDatabaseAnswersAndListsItsApplications() {
    assertTrue(Diagnose.testDatabaseConnection());
    assertTrue(Diagnose.getAllApplications().contains("WebShop"));
  }

  @Test
  public void aRefusedLoginIsReportedAsFalse() {
    TestDb.useWrongPassword();
    try {
      assertFalse(Diagnose.testDatabaseConnection());
    }
    finally {
      // The wrong password lives in the shared settings, so they are reloaded even if the
      // assertion fails.
      TestSettings.load();
    }
  }
}
