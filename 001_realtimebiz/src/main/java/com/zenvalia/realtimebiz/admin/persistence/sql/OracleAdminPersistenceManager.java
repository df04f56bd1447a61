package com.zenvalia.realtimebiz.admin.persistence.sql;

import com.zenvalia.realtimebiz.admin.persistence.IAdminPersistenceManager;

/**
 * persistence manager for administration objects using ORACLE
 */
public class OracleAdminPersistenceManager extends SQLAdminPersistenceManager
{
   /**
    * singleton instance
    */
   private static OracleAdminPersistenceManager instance;
   
   /**
    * internal constructor
    */
   private OracleAdminPersistenceManager(){}
   
   /**
    * get an instance of the AdminManager ( singleton )
    * @return the instance of AdminManager
    */
   public static IAdminPersistenceManager getInstance()
   {
      // Created on the first call and reused afterwards. All behaviour comes from
      // SQLAdminPersistenceManager; this class only fixes which singleton is handed out.
      if ( OracleAdminPersistenceManager.instance == null )
      {
         OracleAdminPersistenceManager.instance = new OracleAdminPersistenceManager();
      }
      
      return OracleAdminPersistenceManager.instance;
   }
}
