/*
 * Forwards setData over the RMI client to the remote BrowserChart object with the given reference;
 * the result holder is never read, so the caller gets nothing back.
 */
package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.kiron.rmi.FutureObject;
import com.zenvalia.kiron.rmi.RMIClient;
import com.zenvalia.kiron.rmi.RemoteObjectProxy;

public class BrowserChartProxy extends RemoteObjectProxy {

	public BrowserChartProxy(RMIClient rmiClient, int reference) {
		super(rmiClient, reference);
	}

	public void setData(ChartData data) {
		Object[] methodArgs = new Object[] {
			data
		};
		FutureObject result = new FutureObject();
		rmiClient.remoteMethod("BrowserChart", reference, "setData", methodArgs, result);
	}

}
