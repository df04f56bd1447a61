/*
 * Gives a caller the same operations as CLOBEventProperty by sending each call over the RMI
 * client, addressed by that class's full name, the object reference and the method name. getId and
 * readLine read a String from a FutureObject; append, flush and close pass no result holder and
 * return nothing. Every Throwable is printed and swallowed, so on failure a caller sees only null
 * or no effect.
 */
package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.kiron.rmi.FutureObject;
import com.zenvalia.kiron.rmi.RMIClient;
import com.zenvalia.kiron.rmi.RemoteObjectProxy;

public class CLOBEventPropertyProxy extends RemoteObjectProxy {

	public CLOBEventPropertyProxy(RMIClient rmiClient, int reference) {
		super(rmiClient, reference);
	}

	public String getId() {
		String result = null;
		try {
			Object[] methodArgs = new Object[] {
			};
			FutureObject futureResult = new FutureObject(String.class);
			rmiClient.remoteMethod("com.zenvalia.realtimebiz.commons.domain.CLOBEventProperty", reference, "getId", methodArgs, futureResult);
			result = (String)futureResult.getResult();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	public String readLine() {
		String result = null;
		try {
			Object[] methodArgs = new Object[] {
			};
			FutureObject futureResult = new FutureObject(String.class);
			rmiClient.remoteMethod("com.zenvalia.realtimebiz.commons.domain.CLOBEventProperty", reference, "readLine", methodArgs, futureResult);
			// A null here means either the end of the remote CLOB or a failed call.
			result = (String)futureResult.getResult();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	public void append(String data){
		try {
			Object[] methodArgs = new Object[] {
				data
			};
			FutureObject futureResult = null;
			rmiClient.remoteMethod("com.zenvalia.realtimebiz.commons.domain.CLOBEventProperty", reference, "append", methodArgs, futureResult);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void flush(){
		try {
			Object[] methodArgs = new Object[] {
			};
			FutureObject futureResult = null;
			rmiClient.remoteMethod("com.zenvalia.realtimebiz.commons.domain.CLOBEventProperty", reference, "flush", methodArgs, futureResult);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}


	public void close(){
		try {
			Object[] methodArgs = new Object[] {
			};
			FutureObject futureResult = null;
			rmiClient.remoteMethod("com.zenvalia.realtimebiz.commons.domain.CLOBEventProperty", reference, "close", methodArgs, futureResult);
			// The proxy is deleted only after the remote close call returns without throwing.
			this.delete();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	
}
