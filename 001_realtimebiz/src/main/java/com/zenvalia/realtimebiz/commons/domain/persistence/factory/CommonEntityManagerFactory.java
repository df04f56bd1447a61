/*
 * Picks the CommonEntityManager implementation that matches the configured database type and
 * returns that class's getInstance() result.
 */
package com.zenvalia.realtimebiz.commons.domain.persistence.factory;

import com.zenvalia.realtimebiz.commons.ApplicationProperties;
import com.zenvalia.realtimebiz.commons.domain.persistence.CommonEntityManager;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.mssql.MSSQLCommonEntityManager;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.mysql.MySQLCommonEntityManager;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.oracle.OracleCommonEntityManager;

public class CommonEntityManagerFactory {

	/**
	 * Get the CommonEntityManager from the RTB Database Type
	 */
	public static CommonEntityManager getCommonEntityManager() {
		String dbType = ApplicationProperties.getDBType();
		// The type names are compared case-sensitively, so "mysql" or "oracle" falls through to
		// the MySQL default; a null type throws NullPointerException.
		if(dbType.equals("Oracle")){
			return OracleCommonEntityManager.getInstance(); 
		} else if(dbType.equals("MySQL")) {
			return MySQLCommonEntityManager.getInstance(); 
		} else if(dbType.equals("MSSQL")) {
			return MSSQLCommonEntityManager.getInstance(); 
		} else {//default is MySQL
			return MySQLCommonEntityManager.getInstance(); 
		}
	}
}
