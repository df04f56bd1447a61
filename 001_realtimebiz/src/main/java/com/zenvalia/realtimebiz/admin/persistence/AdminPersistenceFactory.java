/*
 * Picks the administration persistence manager from the configured database type and returns that
 * backend's shared singleton; AdminServer.init stores whatever this returns and uses it for every
 * property read and write.
 */
package com.zenvalia.realtimebiz.admin.persistence;

import com.zenvalia.realtimebiz.admin.persistence.sql.MSSQLAdminPersistenceManager;
import com.zenvalia.realtimebiz.admin.persistence.sql.MySQLAdminPersistenceManager;
import com.zenvalia.realtimebiz.admin.persistence.sql.OracleAdminPersistenceManager;
import com.zenvalia.realtimebiz.commons.ApplicationProperties;

/**
 * factory of administration persistence managers
 */
public class AdminPersistenceFactory
{
   /**
    * get an administration persistence manager according to the configuration properties
    * @return the corresponding administration persistence manager
    */
   public static IAdminPersistenceManager getPersistenceManager()
   {
      String dbType = ApplicationProperties.getDBType();
      
      // The comparison is exact and case-sensitive, so "oracle" does not match; a null type throws
      // NullPointerException here.
      if ( dbType.equals( "Oracle" ))
      {
         return OracleAdminPersistenceManager.getInstance();
      }
      else if (dbType.equals( "MySQL" ))
      {
         return MySQLAdminPersistenceManager.getInstance();
      }
      else if (dbType.equals( "MSSQL" ))
      {
         return MSSQLAdminPersistenceManager.getInstance();
      }
      else
      {
         // Any type other than the three names gets the MSSQL manager, the same one "MSSQL" gets.
         return MSSQLAdminPersistenceManager.getInstance();
      }
   }
}
