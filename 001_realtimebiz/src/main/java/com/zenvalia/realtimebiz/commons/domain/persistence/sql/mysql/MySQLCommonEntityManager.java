package com.zenvalia.realtimebiz.commons.domain.persistence.sql.mysql;

import com.zenvalia.logging.VLogger;
import com.zenvalia.realtimebiz.commons.domain.CLOBEventProperty;
import com.zenvalia.realtimebiz.commons.domain.RTBSkin;
import com.zenvalia.realtimebiz.commons.domain.UserGroup;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.QueryBuilder;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.SQLCommonEntityManager;

import java.util.ArrayList;

public class MySQLCommonEntityManager extends SQLCommonEntityManager {

	static VLogger logger = VLogger.getVLogger(MySQLCommonEntityManager.class) ;
	
	private static MySQLCommonEntityManager instance ;
	
	private MySQLCommonEntityManager() {
		
	}

	public static MySQLCommonEntityManager getInstance() {
		if (instance == null) instance = new MySQLCommonEntityManager() ;
		return instance ;
	}

	protected QueryBuilder getQueryBuilder(String mainTable) {
		return new MySQLQueryBuilder(mainTable) ;
	}
	
	public CLOBEventProperty newCLOB() {
		return null ;
	}

	public CLOBEventProperty getCLOB(String id) {
		return null ;
	}
	
	protected boolean checkPriorityColumn() {
		return false ;
	}
	
	public String getSQLCurrentDate() {
		return null ;
	}
	
	//skins
	public int addSkin(RTBSkin skin) {
		return 0;
	}
	
	public ArrayList getRTBSkins() {
		return null ;
	}
	
	public int getUserDefaultSkin(String username) {
		return 0;
	}
	
	public void setUserDefaultSkin(String username, int skinID) {
		return ;
	}
	
	public void updateSkin(RTBSkin skin) {
		return ;
	}

	public UserGroup addUserGroup(String name, String description,
			ArrayList apps) {
		return null ;
	}
	
	public boolean updateUserGroup(int id, String name,
			String description, ArrayList apps) {
		return false;
	}
}
