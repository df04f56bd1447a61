// Stand-in for the maker's Kiron library: what a connection knows of its peer.
package com.zenvalia.kiron.kvn;

public class ConnectionInformation {
  private String kip;

  ConnectionInformation(String kip) {
    this.kip = kip;
  }

  public String getKIP() {
    return kip;
  }
}
