// Stand-in for the maker's Kiron library: this JVM's peer, known by its KIP, with one open connection.
package com.zenvalia.kiron;

import java.util.Properties;

import com.zenvalia.kiron.kvn.KRouterConnection;

public class Peer {
  private static int peers = 0;
  private static String kip;
  static Properties properties = new Properties();

  public static synchronized void initialize(Properties peerProperties) {
    initializePeerName("peer-" + (++peers) + "-" + System.currentTimeMillis(), peerProperties);
  }

  public static synchronized void initializePeerName(String peerName, Properties peerProperties) {
    kip = peerName;
    properties = peerProperties == null ? new Properties() : peerProperties;
    new KRouterConnection(kip);
  }

  public static String getKip() {
    return kip;
  }

  public static synchronized void close() {
    if (kip != null) {
      KRouterConnection connection = com.zenvalia.kiron.krouter.KRouter.getInstance().getConnection(kip);
      if (connection != null) {
        connection.close();
      }
    }
  }
}
