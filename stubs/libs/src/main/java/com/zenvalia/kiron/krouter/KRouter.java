// Stand-in for the maker's Kiron library: the router, holding the open connection of each peer.
package com.zenvalia.kiron.krouter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import com.zenvalia.kiron.kvn.KRouterConnection;

public class KRouter {
  private static KRouter instance = new KRouter();

  private Hashtable connections = new Hashtable();
  private Hashtable listeners = new Hashtable();

  public static KRouter getInstance() {
    return instance;
  }

  /** @return the open connection of the peer kip, else null */
  public KRouterConnection getConnection(String kip) {
    return kip == null ? null : (KRouterConnection) connections.get(kip);
  }

  public synchronized void addKrouterConnectionStateListener(String kip, KRouterConnectionStateListener listener) {
    List list = (List) listeners.get(kip);
    if (list == null) {
      list = new ArrayList();
      listeners.put(kip, list);
    }
    list.add(listener);
  }

  public void connectionOpened(KRouterConnection connection) {
    connections.put(connection.getConnectionInformation().getKIP(), connection);
  }

  public void connectionClosed(KRouterConnection connection) {
    String kip = connection.getConnectionInformation().getKIP();
    List list;
    synchronized (this) {
      if (connections.get(kip) == connection) {
        connections.remove(kip);
      }
      list = (List) listeners.remove(kip);
    }
    for (Iterator it = list == null ? new ArrayList().iterator() : list.iterator(); it.hasNext(); ) {
      ((KRouterConnectionStateListener) it.next()).connectionClosed(connection);
    }
  }
}
