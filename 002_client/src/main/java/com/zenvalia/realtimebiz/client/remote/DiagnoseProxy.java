/*
 * Client-side stub that sends a no-argument "testDatabaseConnection" call to the remote Diagnose
 * object through the inherited RMI client and returns the boolean it reads from a FutureObject.
 */
package com.zenvalia.realtimebiz.client.remote;

import com.zenvalia.kiron.rmi.FutureObject;
import com.zenvalia.kiron.rmi.RMIClient;
import com.zenvalia.kiron.rmi.RemoteObjectProxy;

public class DiagnoseProxy extends RemoteObjectProxy { 
public DiagnoseProxy(RMIClient rmiClient, int id) {
super(rmiClient, id);
}
public boolean testDatabaseConnection(){
FutureObject future = new FutureObject(java.lang.Boolean.class);
Object[] __params = new Object[]{};
// The future passed here receives the remote reply, which it expects as a Boolean; the next line
// unboxes it.
rmiClient.remoteMethod("com.zenvalia.realtimebiz.commons.Diagnose",-1,"testDatabaseConnection",__params,future);
    return ((java.lang.Boolean) future.getResult()).booleanValue();

 }


}
// vim:sw=4:expandtab:
