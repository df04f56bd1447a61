// Stand-in for the maker's Kiron library: an open connection of a peer to the router.
package com.zenvalia.kiron.kvn;

import com.zenvalia.kiron.krouter.KRouter;

public class KRouterConnection {
  private ConnectionInformation information;

  /** Opens the connection of the peer kip. */
  public KRouterConnection(String kip) {
    information = new ConnectionInformation(kip);
    KRouter.getInstance().connectionOpened(this);
  }

  public ConnectionInformation getConnectionInformation() {
    return information;
  }

  /** Closes the connection and tells its listeners. */
  public void close() {
    KRouter.getInstance().connectionClosed(this);
  }
}
