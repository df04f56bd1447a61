// Stand-in for the maker's Kiron library: the settings the peer was initialized with.
package com.zenvalia.kiron;

public class PeerProperties {
  public static String getProperty(String key, String defaultValue) {
    return Peer.properties.getProperty(key, defaultValue);
  }
}
