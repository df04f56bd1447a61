/*
 * Picks the SQL-backed BoUserEntityManager for the database type that ApplicationProperties
 * reports, and returns the shared instance of the Oracle, MySQL or MSSQL subclass.
 */
package com.zenvalia.realtimebiz.bousers.persistence.factory;

import com.zenvalia.realtimebiz.bousers.persistence.BoUserEntityManager;
import com.zenvalia.realtimebiz.bousers.persistence.sql.mssql.MSSQLBoUserEntityManager;
import com.zenvalia.realtimebiz.bousers.persistence.sql.mysql.MySQLBoUserEntityManager;
import com.zenvalia.realtimebiz.bousers.persistence.sql.oracle.OracleBoUserEntityManager;
import com.zenvalia.realtimebiz.commons.ApplicationProperties;

public class BoUserEntityManagerFactory {
    public static BoUserEntityManager getBoUserEntityManager() {
        String DBType = ApplicationProperties.getDBType();
        // The comparisons are exact and case-sensitive, so any other value, such as "mysql" or
        // "Oracle ", falls through to the MySQL instance below.
        if (DBType.equals("Oracle")) return OracleBoUserEntityManager.getThreadInstance();
        else if (DBType.equals("MySQL")) return MySQLBoUserEntityManager.getThreadInstance();
        else if (DBType.equals("MSSQL")) return MSSQLBoUserEntityManager.getThreadInstance();
        
        // default
        return MySQLBoUserEntityManager.getThreadInstance();
    }
}
