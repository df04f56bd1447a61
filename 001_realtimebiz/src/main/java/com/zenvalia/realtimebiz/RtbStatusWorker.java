/*
 * A lazily created singleton runs a daemon thread that probes the database at a fixed interval and
 * tracks whether it is considered up. Each probe deletes this host's earlier heartbeat rows and
 * inserts a fresh one. A failure, or an oversized task queue, marks the state down and notifies
 * listeners once. Recovery needs a successful probe and a queue below the lower bound, so the two
 * bounds form a hysteresis band. kill stops the loop and interrupts the sleep. Settings are read
 * from ApplicationProperties under the StatusWorker. prefix.
 */
package com.zenvalia.realtimebiz;

import com.zenvalia.kiron.KironRuntime;
import com.zenvalia.logging.VLogger;
import com.zenvalia.realtimebiz.commons.ApplicationProperties;
import com.zenvalia.realtimebiz.commons.Constants;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.factory.ConnectorFactory;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

public class RtbStatusWorker implements Runnable {

  static VLogger logger = VLogger.getVLogger(RtbStatusWorker.class);

  private static RtbStatusWorker instance;

  private Thread workingThread;
  /**
   * Cleared by kill; the loop checks it before each iteration.
   */
  private boolean running;
  /**
   * Starts true, so the first failure sends a down notification and no up notification is sent at
   * startup.
   */
  private boolean databaseRunning;
  private ArrayList listeners = new ArrayList();
  private long interval;
  private int queryTimeout;
  private int lowerQueueBound;
  private int upperQueueBound;

  private RtbStatusWorker() {
    super();
    this.workingThread = new Thread(this);
    // As a daemon, the thread does not keep the JVM alive if kill is never called.
    this.workingThread.setDaemon(true);
    workingThread.setName("RtbStatusWorker." + System.currentTimeMillis());
    this.running = true;
    this.workingThread.start();
    databaseRunning = true;

    String propPrefix = "StatusWorker.";
    interval = Long.parseLong(ApplicationProperties.getProperty(propPrefix + "interval", "5000"));
    // The property is in milliseconds; dividing by Constants.SECONDMILIS gives the seconds that
    // JDBC setQueryTimeout expects.
    queryTimeout = Integer.parseInt(ApplicationProperties.getProperty(propPrefix + "queryTimeout", "5000")) / Constants.SECONDMILIS;
    lowerQueueBound = Integer.parseInt(ApplicationProperties.getProperty(propPrefix + "lowerQueueBound", "100"));
    upperQueueBound = Integer.parseInt(ApplicationProperties.getProperty(propPrefix + "upperQueueBound", "10000"));
  }

  /**
   * The first call builds the instance, which also starts the worker thread.
   */
  public static RtbStatusWorker getInstance() {
    if (instance == null) {
      instance = new RtbStatusWorker();
    }
    return instance;
  }

  public void addListener(RtbStatusListener rtbStatusListener) {
    this.listeners.add(rtbStatusListener);
  }

  public Thread getWorkingThread() {
    return workingThread;
  }

  public void run() {
    while (running) {
      Connection connection = null;
      Statement statement = null;
      try {
        // Each iteration sleeps before probing, so the first check runs one interval after start;
        // an interrupt from kill lands in the catch.
        Thread.sleep(interval);
          // checking queue size
        if (KironRuntime.currentTasksSize() > upperQueueBound) {
          // A queue over the upper bound counts as a failure without touching the database.
          throw new Exception("Internal queue is too big: " + KironRuntime.currentTasksSize() + " assuming DB is down or slow");
        }
        connection = ConnectorFactory.getConnection();

        if (connection == null) {
          // A null connection skips this round without changing state; the finally block still
          // runs.
          continue;
        }

        statement = connection.createStatement();
        statement.setQueryTimeout(queryTimeout);

        InetAddress addr = InetAddress.getLocalHost();
        // every host has its own properties entries
        String checkerEntry = "RtbStatusWorker_" + addr.getHostName();
        // Removes every earlier row whose key starts with this host's prefix, whatever its
        // context; single quotes are doubled to stay inside the SQL literal.
        statement.execute("DELETE FROM TBRTB_PROPERTIES where propkey LIKE '" + checkerEntry.replaceAll("'", "''") + "%'");

        // For example RtbStatusWorker_app1_ctx_ followed by the current millisecond time.
        checkerEntry += "_" + ConfigurationManager.getContextName() + "_" + System.currentTimeMillis();
        logger.debug("RtbStatusWorker entry: " + checkerEntry);
        statement.execute("INSERT INTO TBRTB_PROPERTIES values ('" + checkerEntry.replaceAll("'", "''") + "', 'OK')");

        // With the defaults 100 and 10000, after a failure a queue of 500 keeps the state down
        // until it drains below 100.
        if (!databaseRunning && KironRuntime.currentTasksSize() < lowerQueueBound) {
          databaseRunning = true;
          notifyDatabaseIsUp();
        }
      }
      catch (Exception e) {
        // Only the change from up to down is logged and notified; repeated failures stay silent.
        if (databaseRunning) {
          if (running) { // We don't want to log when we want to shutdown
            if (logger != null) {
              logger.error("DB is down. cause: ", e);
              databaseRunning = false;
              notifyDatabaseIsDown();
            }
          }
        }
      }
      finally {
        if (running) {  //We don't want to close if request to shutdown during fetch
          if (connection != null && statement != null) {
            RtbUtils.jdbcClose(connection, statement);
          }
        }
      }
    }
  }

  /**
   * Listeners run on the worker thread in registration order.
   */
  private void notifyDatabaseIsUp() {
    Iterator it = listeners.iterator();
    while (it.hasNext()) {
      RtbStatusListener rtbStatusListener = (RtbStatusListener) it.next();
      rtbStatusListener.databaseIsUp();
    }
  }

  private void notifyDatabaseIsDown() {
    Iterator it = listeners.iterator();
    while (it.hasNext()) {
      RtbStatusListener rtbStatusListener = (RtbStatusListener) it.next();
      rtbStatusListener.databaseIsDown();
    }
  }

  /**
   * The interrupt wakes the sleep so the loop ends promptly, and because running is already false
   * the catch reports nothing.
   */
  public void kill() {
    this.running = false;
    workingThread.interrupt();
  }

  public boolean isDatabaseRunning() {
    return databaseRunning;
  }
}
