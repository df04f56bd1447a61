/*
 * Client side of SupportAgent: getSupportData sends a call naming SupportAgent's class and method,
 * with no arguments and the reference given at construction, and returns the FutureObject result
 * cast to SupportData.
 */
package com.zenvalia.realtimebiz.support;

import com.zenvalia.kiron.rmi.FutureObject;
import com.zenvalia.kiron.rmi.RMIClient;
import com.zenvalia.kiron.rmi.RemoteObjectProxy;

public class SupportAgentProxy extends RemoteObjectProxy {

  public SupportAgentProxy(RMIClient rmiClient, int reference) {
    super(rmiClient, reference);
  }

  public SupportData getSupportData() {
    FutureObject futureObject = new FutureObject(SupportData.class);
    Object[] params = new Object[]{

    };
    rmiClient.remoteMethod("com.zenvalia.realtimebiz.support.SupportAgent", reference, "getSupportData", params, futureObject);
    return (SupportData) futureObject.getResult();
  }
}
