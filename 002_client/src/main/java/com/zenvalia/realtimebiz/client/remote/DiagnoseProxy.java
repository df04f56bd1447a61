package com.zenvalia.realtimebiz.client.remote;

import com.zenvalia.kiron.rmi.FutureObject;
import com.zenvalia.kiron.rmi.RMIClient;
import com.zenvalia.kiron.rmi.RemoteObjectProxy;

public class DiagnoseProxy extends RemoteObjectProxy { 
public DiagnoseProxy(RMIClient rmiClient, int id) {
super(rmiClient, id);
}
public boolean testDatabaseConnection(){
FutureObject future = new FutureObject(booleanClass==null ? booleanClass = classForName("java.lang.Boolean") : booleanClass);
Object[] __params = new Object[]{};
rmiClient.remoteMethod("com.zenvalia.realtimebiz.commons.Diagnose",-1,"testDatabaseConnection",__params,future);
    return ((java.lang.Boolean) future.getResult()).booleanValue();

 }


    static java.lang.Class classForName(java.lang.String className){
try{
return java.lang.Class.forName(className);
} catch (java.lang.ClassNotFoundException e){
throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(e);
}
}
    static java.lang.Class booleanClass;


}
// vim:sw=4:expandtab:
