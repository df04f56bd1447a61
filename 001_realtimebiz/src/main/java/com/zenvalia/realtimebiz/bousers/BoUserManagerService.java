/*
 * Remote facade that reads or changes the tip setting of the user behind the current remote call,
 * sharing one lazily created BoUserManager.
 */
package com.zenvalia.realtimebiz.bousers;

import com.zenvalia.kiron.rmi.RemoteObject;

public class BoUserManagerService implements RemoteObject {

	private static BoUserManager manager = null;
	
	private static BoUserManager getManager() {
		if (manager == null) {
			manager = new BoUserManager();
		}
		return manager;
	}
	
	public static boolean getTipSetting() {
		return getManager().getTipSetting(AuthenticationWrapper.getInvokerUser());
	}
	
	public static void setTipSetting(boolean value) {
		getManager().setTipSetting(AuthenticationWrapper.getInvokerUser(), value);
	}
}
