/*
 * Client side of SupportServer: each method sends a remote call through the given RMIClient,
 * naming SupportServer's class and the method to run.
 */
package com.zenvalia.realtimebiz.support;

import com.zenvalia.kiron.rmi.FutureObject;
import com.zenvalia.kiron.rmi.RMIClient;
import com.zenvalia.kiron.rmi.RemoteObjectProxy;

public class SupportServerProxy extends RemoteObjectProxy {

  public SupportServerProxy(RMIClient rmiClient, int reference) {
    super(rmiClient, reference);
  }

  public void registerAgent(SupportAgent remoteSupportAgent) {
    Object[] params = new Object[]{
      remoteSupportAgent
    };
    // The agent is the only argument and no FutureObject is given, so nothing is read back from
    // the call.
    rmiClient.remoteMethod("com.zenvalia.realtimebiz.support.SupportServer", reference, "registerAgent", params, null);
  }

  public static SupportServerProxy getInstance(RMIClient rmiClient) {
    FutureObject futureObject = new FutureObject(SupportServerProxy.class);
    Object[] params = new Object[]{

    };
    // A static call, so reference -1 is passed instead of an object's reference; the FutureObject
    // result is cast to SupportServerProxy.
    rmiClient.remoteMethod("com.zenvalia.realtimebiz.support.SupportServer", -1, "getInstance", params, futureObject);
    return (SupportServerProxy) futureObject.getResult();
  }
}
