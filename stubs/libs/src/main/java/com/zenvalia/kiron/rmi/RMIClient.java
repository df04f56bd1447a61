// Stand-in for the maker's Kiron library: carries remote method calls to their callee in this JVM,
// on the one FIFO worker of KironRuntime.
package com.zenvalia.kiron.rmi;

import com.zenvalia.kiron.KironRuntime;
import com.zenvalia.kiron.Peer;

public class RMIClient {
  private String peerName;
  String destination;

  public RMIClient(String destination) {
    this(null, destination);
  }

  public RMIClient(String peerName, String destination) {
    this.peerName = peerName;
    this.destination = destination;
  }

  String getInvokerHost() {
    return peerName != null ? peerName : Peer.getKip();
  }

  /**
   * Calls method of the object exported under reference, or the static method of className when
   * reference is -1. With no future the call is one-way and not waited for.
   */
  public void remoteMethod(final String className, final int reference, final String method, final Object[] params,
      final FutureObject future) {
    final String invoker = getInvokerHost();
    Runnable call = new Runnable() {
      public void run() {
        Object result = null;
        Throwable error = null;
        try {
          result = RMIServer.invoke(invoker, destination, className, reference, method, params,
              future == null ? null : future.getType());
        }
        catch (Throwable t) {
          error = t;
        }
        if (future != null) {
          future.set(result, error);
        }
        else if (error != null) {
          error.printStackTrace();
        }
      }
    };
    if (future != null && KironRuntime.isWorkerThread()) {
      call.run(); // a call made by a callee: the worker is already ours
    }
    else {
      KironRuntime.execute(call);
    }
  }
}
