// Stand-in for the maker's Kiron library: told when a peer's connection closes.
package com.zenvalia.kiron.krouter;

import com.zenvalia.kiron.kvn.KRouterConnection;

public interface KRouterConnectionStateListener {
  public void connectionClosed(KRouterConnection connection);
}
