package com.zenvalia.realtimebiz.client.remote;

import com.zenvalia.kiron.rmi.FutureObject;
import com.zenvalia.kiron.rmi.RMIClient;
import com.zenvalia.kiron.rmi.RemoteObjectProxy;

/**
 * Client proxy to the remote Collector, which applications call to send event data to be stored.
 * 
 */
public class CollectorProxy extends RemoteObjectProxy { 
public CollectorProxy(RMIClient rmiClient, int id) {
super(rmiClient, id);
}
public java.lang.String echo(java.lang.String data){
FutureObject future = new FutureObject(java.lang.String.class);
Object[] __params = new Object[]{data};
// Every call here names the remote Collector interface and passes arguments by position, so each
// __params array must list values in the exact order of the remote signature.
rmiClient.remoteMethod("com.zenvalia.realtimebiz.collector.Collector",-1,"echo",__params,future);
    // This cast must match the class given to the FutureObject above. Changing one without the
    // other fails with ClassCastException.
    return (java.lang.String) future.getResult();

 }


/** Add an event to the session of  kip
 *  all other parameters are registered in the event's properties map */
public void addEvent(java.lang.String kip, java.lang.String clientId, java.util.Properties props){
Object[] __params = new Object[]{kip,clientId,props};
// No FutureObject is passed, so no result is requested and the caller cannot tell whether the
// event was stored. addSyncEvent is the variant that returns an outcome.
rmiClient.remoteMethod("com.zenvalia.realtimebiz.collector.Collector",-1,"addEvent",__params,null);
}


/** Add an event to the session of  kip
 *  with an specific date
 *  all other parameters are stored in the event's properties map */
public void addEventDate(java.lang.String kip, java.lang.String clientId, java.util.Properties props, java.util.Date eventDate){
Object[] __params = new Object[]{kip,clientId,props,eventDate};
rmiClient.remoteMethod("com.zenvalia.realtimebiz.collector.Collector",-1,"addEventDate",__params,null);
}


/** Add an event on the user-session the specified UserName refers to. */
public void addEvent(java.lang.String kip, java.lang.String clientId, java.lang.String username, java.util.Properties props){
Object[] __params = new Object[]{kip,clientId,username,props};
// All addEvent overloads send the same remote method name. Only the number, order and types of the
// __params elements tell the server which variant is meant.
rmiClient.remoteMethod("com.zenvalia.realtimebiz.collector.Collector",-1,"addEvent",__params,null);
}


/** Add an event on the user-session the specified UserName refers to, with an explicit date. 
      */
public void addEvent(java.lang.String kip, java.lang.String clientId, java.lang.String username, java.util.Properties props, java.util.Date eventDate){
Object[] __params = new Object[]{kip,clientId,username,props,eventDate};
rmiClient.remoteMethod("com.zenvalia.realtimebiz.collector.Collector",-1,"addEvent",__params,null);
}


/** Add an event on the user-session the specified UserName refers to, with an explicit date
      * and details about the client.
      * 
      *@param language the language of the user
      *@param platform an abstract name of the platform used eg. Windows, Linux, Android
      *@param terminal the type of device the user is using (eg. desktop, laptop, pda)
      *@param newUser whether the user is a new one
      *@param props contains all the other properties of the event
      * 
      */
public void addEvent(java.lang.String kip, java.lang.String clientId, java.lang.String username, java.lang.String language, java.lang.String platform, java.lang.String terminal, boolean newUser, java.util.Properties props, java.util.Date eventDate){
// The primitive flag is boxed to fit the Object array. Its slot between terminal and props must
// keep the remote signature's order.
Object[] __params = new Object[]{kip,clientId,username,language,platform,terminal, Boolean.valueOf(newUser),props,eventDate};
rmiClient.remoteMethod("com.zenvalia.realtimebiz.collector.Collector",-1,"addEvent",__params,null);
}


/** Adds to the user-session that has the specified username the provided groups. 
        */
public void addNewUserSessionGroups(java.lang.String kip, java.lang.String clientId, java.util.ArrayList groups, java.lang.String username){
Object[] __params = new Object[]{kip,clientId,groups,username};
rmiClient.remoteMethod("com.zenvalia.realtimebiz.collector.Collector",-1,"addNewUserSessionGroups",__params,null);
}


/** Creates a new Property of type CLOB.
      * 
      *@see com.zenvalia.realtimebiz.commons.domain.CLOBEventPropertyProxy
      *@return An instance of a CLOBEventProperty containing the id needed to retrieve this property value
      * 
      */

public com.zenvalia.realtimebiz.commons.domain.CLOBEventPropertyProxy createCLOBEventProperty(){
FutureObject future = new FutureObject(com.zenvalia.realtimebiz.commons.domain.CLOBEventPropertyProxy.class);
Object[] __params = new Object[]{};
rmiClient.remoteMethod("com.zenvalia.realtimebiz.collector.Collector",-1,"createCLOBEventProperty",__params,future);
    return (com.zenvalia.realtimebiz.commons.domain.CLOBEventPropertyProxy) future.getResult();

 }


/** Retrieves the property name and value with its corresponding clob value attached. 
      * 
      *@param cLOBPropertyId The id of the property to be retrieved
      *@see #createCLOBEventProperty
      * 
      */

public com.zenvalia.realtimebiz.commons.domain.CLOBEventPropertyProxy getCLOBEventProperty(java.lang.String cLOBPropertyId){
FutureObject future = new FutureObject(com.zenvalia.realtimebiz.commons.domain.CLOBEventPropertyProxy.class);
Object[] __params = new Object[]{cLOBPropertyId};
rmiClient.remoteMethod("com.zenvalia.realtimebiz.collector.Collector",-1,"getCLOBEventProperty",__params,future);
    return (com.zenvalia.realtimebiz.commons.domain.CLOBEventPropertyProxy) future.getResult();

 }


/** Retrieves events matching the provided expresion. */
public com.zenvalia.realtimebiz.commons.domain.SearchResult eventSearch(com.zenvalia.realtimebiz.commons.domain.SearchParams searchParams){
FutureObject future = new FutureObject(com.zenvalia.realtimebiz.commons.domain.SearchResult.class);
Object[] __params = new Object[]{searchParams};
rmiClient.remoteMethod("com.zenvalia.realtimebiz.collector.Collector",-1,"eventSearch",__params,future);
    return (com.zenvalia.realtimebiz.commons.domain.SearchResult) future.getResult();

 }


/** Retrieves events matching the provided expresion. 
      *@param searcherUsername The user on behalf of whom search is executed.
      *@param searchParams An object that contains all terms searched, and the options to refine result content.
      * 
      */
public com.zenvalia.realtimebiz.commons.domain.SearchResult eventSearch(java.lang.String searcherUsername, com.zenvalia.realtimebiz.commons.domain.SearchParams searchParams){
FutureObject future = new FutureObject(com.zenvalia.realtimebiz.commons.domain.SearchResult.class);
Object[] __params = new Object[]{searcherUsername, searchParams};
// The two- and three-argument eventSearch forms both begin with Strings, so swapping lang and
// searcherUsername still compiles. Only position tells the server which value is which.
rmiClient.remoteMethod("com.zenvalia.realtimebiz.collector.Collector",-1,"eventSearch",__params,future);
    return (com.zenvalia.realtimebiz.commons.domain.SearchResult) future.getResult();

 }


/** Retrieves events matching the provided expresion. 
      *@param lang The language in which group names would be labeled.
      *@param searcherUsername The user on behalf of whom search is executed.
      *@param searchParams An object that contains all terms searched, and the options to refine result content.
      * 
      */

public com.zenvalia.realtimebiz.commons.domain.SearchResult eventSearch(java.lang.String lang, java.lang.String searcherUsername, com.zenvalia.realtimebiz.commons.domain.SearchParams searchParams){
FutureObject future = new FutureObject(com.zenvalia.realtimebiz.commons.domain.SearchResult.class);
Object[] __params = new Object[]{lang,searcherUsername, searchParams};
rmiClient.remoteMethod("com.zenvalia.realtimebiz.collector.Collector",-1,"eventSearch",__params,future);
    return (com.zenvalia.realtimebiz.commons.domain.SearchResult) future.getResult();

 }


/** Disposes complete session matched by current KIP. */
public void disposeSession(){
// The empty array is what separates this call from disposeSession(kip), which sends the same
// remote name with one element.
Object[] __params = new Object[]{};
rmiClient.remoteMethod("com.zenvalia.realtimebiz.collector.Collector",-1,"disposeSession",__params,null);
}


/** Disposes complete session matched by provided KIP. */
public void disposeSession(java.lang.String kip){
Object[] __params = new Object[]{kip};
rmiClient.remoteMethod("com.zenvalia.realtimebiz.collector.Collector",-1,"disposeSession",__params,null);
}


/** Disposes all sessions. */
public void disposeAllSessions(){
Object[] __params = new Object[]{};
rmiClient.remoteMethod("com.zenvalia.realtimebiz.collector.Collector",-1,"disposeAllSessions",__params,null);
}


/** Disposes all username based sessions. */
public void disposeAllUsers(){
Object[] __params = new Object[]{};
rmiClient.remoteMethod("com.zenvalia.realtimebiz.collector.Collector",-1,"disposeAllUsers",__params,null);
}


/** Sets the server to start recording event rate. */
public void startRecordEventRegistrationRate(){
Object[] __params = new Object[]{};
// Start and stop send no arguments and request no result, so the client has no confirmation that
// recording actually changed state.
rmiClient.remoteMethod("com.zenvalia.realtimebiz.collector.Collector",-1,"startRecordEventRegistrationRate",__params,null);
}


/** Sets the server to stop recording event rate. */
public void stopRecordEventRegistrationRate(){
Object[] __params = new Object[]{};
rmiClient.remoteMethod("com.zenvalia.realtimebiz.collector.Collector",-1,"stopRecordEventRegistrationRate",__params,null);
}


/** Gets the event rate data
 * 
 */

public java.util.ArrayList getEventRegistrationRate(){
// Casting to a raw ArrayList checks only the container. Element types are not checked until
// entries are read.
FutureObject future = new FutureObject(java.util.ArrayList.class);
Object[] __params = new Object[]{};
rmiClient.remoteMethod("com.zenvalia.realtimebiz.collector.Collector",-1,"getEventRegistrationRate",__params,future);
    return (java.util.ArrayList) future.getResult();

 }


/** Add an event to the session of  kip synchronously.
*  returns true if operation succeed. False otherwise.
*  all other parameters are registered in the event's properties map */

public boolean addSyncEvent(java.lang.String kip, java.lang.String clientId, java.util.Properties props){
FutureObject future = new FutureObject(java.lang.Boolean.class);
Object[] __params = new Object[]{kip,clientId,props};
rmiClient.remoteMethod("com.zenvalia.realtimebiz.collector.Collector",-1,"addSyncEvent",__params,future);
    // If the remote result is null, booleanValue throws NullPointerException; a null is never
    // turned into false.
    return ((java.lang.Boolean) future.getResult()).booleanValue();

 }


}
// vim:sw=4:expandtab:
