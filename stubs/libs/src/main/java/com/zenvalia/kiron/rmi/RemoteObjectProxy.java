// Stand-in for the maker's Kiron library: a reference to an object exported by another peer.
package com.zenvalia.kiron.rmi;

import com.zenvalia.kiron.KironRuntime;

public class RemoteObjectProxy {
  protected RMIClient rmiClient;
  protected int reference;

  public RemoteObjectProxy(RMIClient rmiClient, int reference) {
    this.rmiClient = rmiClient;
    this.reference = reference;
  }

  /** @return the KIP of the peer that holds the object */
  public String getOwnerHost() {
    return rmiClient.destination;
  }

  /** Releases the remote object, after the calls already sent to it (one-way ones too) have run. */
  public void delete() {
    final int id = reference;
    KironRuntime.execute(new Runnable() {
      public void run() {
        RMIServer.unexport(id);
      }
    });
  }
}
