/*
 * Asks a remote MiniCmsManager to delete or rename an application's placeholder nodes. Each method
 * packs its strings into an Object array in the remote signature's order, sends them with
 * remoteClass through the inherited rmiClient, and unboxes the Boolean reply.
 */
package com.zenvalia.realtimebiz.client.remote;

import com.zenvalia.kiron.rmi.FutureObject;
import com.zenvalia.kiron.rmi.RMIClient;
import com.zenvalia.kiron.rmi.RemoteObjectProxy;

public class MiniCmsManagerProxy extends RemoteObjectProxy {
	
	/**
	 * Public constant naming the remote class, which every call in this class passes to
	 * remoteMethod.
	 */
	public final static String remoteClass = "com.zenvalia.minicms.MiniCmsManager";
	
	public MiniCmsManagerProxy(RMIClient aRmiClient, int aRemoteObjectId) {
		super(aRmiClient, aRemoteObjectId);
	}
	
	public boolean deletePlaceHolder(String applicationName, String placeHolderNodeName){
		Object params[] = new Object[2];
		params[0] = applicationName;
		params[1] = placeHolderNodeName;
		// The future is created after the parameters here; either order works as long as both
		// exist before remoteMethod is called.
		FutureObject l_future = new FutureObject(Boolean.TYPE);
		this.rmiClient.remoteMethod(remoteClass, -1, "deletePlaceHolder", params, l_future);
		// booleanValue throws NullPointerException if the result is null, since the cast then
		// yields a null Boolean.
		return ((Boolean)l_future.getResult()).booleanValue();
	}
	
	public boolean renamePlaceHolder(String applicationName, String oldplaceHolderNodeName, String newPlaceHolderNodeName){
		Object params[] = new Object[3];
		params[0] = applicationName;
		params[1] = oldplaceHolderNodeName;
		params[2] = newPlaceHolderNodeName;
		FutureObject l_future = new FutureObject(Boolean.TYPE);
		this.rmiClient.remoteMethod(remoteClass, -1, "renamePlaceHolder", params, l_future);
		return ((Boolean)l_future.getResult()).booleanValue();
	}
	
	/**
	 * Takes the same three arguments as renamePlaceHolder; only the remote method name differs.
	 */
	public boolean recursiveRenamePlaceHolder(String applicationName, String oldplaceHolderNodeName, String newPlaceHolderNodeName){
		Object params[] = new Object[3];
		params[0] = applicationName;
		params[1] = oldplaceHolderNodeName;
		params[2] = newPlaceHolderNodeName;
		FutureObject l_future = new FutureObject(Boolean.TYPE);
		this.rmiClient.remoteMethod(remoteClass, -1, "recursiveRenamePlaceHolder", params, l_future);
		return ((Boolean)l_future.getResult()).booleanValue();
	}

}
