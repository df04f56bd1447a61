/*
 * Reads and writes a per-user tip setting through the BoUser entity manager, stored as short 0 or
 * 1.
 */
package com.zenvalia.realtimebiz.bousers;

import com.zenvalia.realtimebiz.bousers.persistence.BoUserEntityManager;
import com.zenvalia.realtimebiz.bousers.persistence.factory.BoUserEntityManagerFactory;

public class BoUserManager {
	
	protected BoUserEntityManager boEntityManager;
	
	public BoUserManager() {
		boEntityManager = BoUserEntityManagerFactory.getBoUserEntityManager();
	}
	
	public boolean getTipSetting(BoUser user) {
		short res = boEntityManager.getTipSetting(user.getUserName());
		// Any nonzero stored value counts as true.
		return (res == 0) ? false : true;
	}
	
	public void setTipSetting(BoUser user, boolean value) {
		// The user row is created first because the console preferences are added by the user id
		// looked up afterwards; the setting is written only once both exist.
		if (boEntityManager.getBoUser(user.getUserName()) == null) {
			boEntityManager.addBoUser(user);
		}
		if (!boEntityManager.hasConsolePrefs(user.getUserName())) {
			boEntityManager.addConsolePrefs(boEntityManager.getBoUserId(user.getUserName()));	
		}
		boEntityManager.setTipSetting(user.getUserName(), value ? (short) 1 : (short) 0);		
	}
}
