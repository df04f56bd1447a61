/*
 * Runs the client API once end to end: it waits for the connection, registers a login and a
 * purchase under this peer's kip, reads the session back from Collector, searches the sample
 * purchases, tests the database connection, then disposes its session and closes the client.
 */
package com.zenvalia.realtimebiz.client.example;

import com.zenvalia.kiron.Peer;
import com.zenvalia.realtimebiz.client.Rtb;
import com.zenvalia.realtimebiz.collector.Collector;
import com.zenvalia.realtimebiz.commons.domain.EventSearchResult;
import com.zenvalia.realtimebiz.commons.domain.SearchParams;
import com.zenvalia.realtimebiz.commons.domain.SearchResult;

import java.util.Properties;

/**
 * An application using Rtb against the stand-in servers (stubs/servers) and the sample database:
 * registers events, searches the sample events, tests the database connection, disposes its session.
 * Settings: the folder named by the system property RTBCLIENT-PROPERTIES (conf/).
 */
public class RtbExample {

  public static void main(String[] args) {
    System.out.println("Connected to the collector: " + Rtb.waitForConnection());

    Properties login = new Properties();
    login.setProperty("browser", "Firefox");
    Rtb.registerEvent("WebShop/Login", login);
    Properties purchase = new Properties();
    purchase.setProperty("product", "Book");
    purchase.setProperty("price", "12.5");
    Rtb.registerEvent("WebShop/Purchase", purchase);
    // sync makes both registrations visible in Collector before the session is read.
    Rtb.sync();
    Collector.Session session = (Collector.Session) Collector.getSessions().get(Peer.getKip());
    System.out.println("Events registered for session " + Peer.getKip() + ": " + session.events.size()
        + " (the collector stand-in holds them)");

    SearchParams params = new SearchParams();
    params.setApplication("WebShop");
    params.setEventTypes(new String[] {"Purchase"});
    SearchResult result = Rtb.eventSearch(params);
    System.out.println("Purchases in the sample data: " + result.getNumberOfEvents());
    for (int i = 0; i < result.getEvents().length; i++) {
      EventSearchResult event = result.getEvents()[i];
      System.out.println("  " + event.getEventDate() + "  " + event.getUserName() + "  " + event.getProperties());
    }

    System.out.println("Database connection works: " + Rtb.testDatabaseConnection());

    // A second sync makes the disposal visible before containsKey checks it.
    Rtb.disposeSession();
    Rtb.sync();
    System.out.println("Session disposed: " + !Collector.getSessions().containsKey(Peer.getKip()));
    // Closing comes last, since the checks above still read this peer's kip.
    Rtb.close();
  }
}
