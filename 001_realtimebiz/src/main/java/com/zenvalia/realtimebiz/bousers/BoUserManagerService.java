package com.zenvalia.realtimebiz.bousers;

import com.zenvalia.kiron.rmi.RemoteObject;

public class BoUserManagerService implements RemoteObject {

	private static BoUserManager instance = null;
	
	private static BoUserManager getInstance() {
		if (instance == null) {
			instance = new BoUserManager();
		}
		return instance;
	}
	
	public static boolean getTipSetting() {
		return getInstance().getTipSetting(AuthenticationWrapper.getInvokerUser());
	}
	
	public static void setTipSetting(boolean value) {
		getInstance().setTipSetting(AuthenticationWrapper.getInvokerUser(), value);
	}
}
