package com.zenvalia.realtimebiz.admin.persistence.sql;

import com.zenvalia.realtimebiz.admin.persistence.IAdminPersistenceManager;

/**
 * persistence manager for administration objects using MySQL
 */
public class MySQLAdminPersistenceManager extends SQLAdminPersistenceManager
{
   /**
    * singleton instance
    */
   private static MySQLAdminPersistenceManager instance;
   
   /**
    * internal constructor
    */
   private MySQLAdminPersistenceManager(){}
   
   /**
    * get an instance of the AdminManager ( singleton )
    * @return the instance of AdminManager
    */
   public static IAdminPersistenceManager getInstance()
   {
      // Created on the first call and reused afterwards. All behaviour comes from
      // SQLAdminPersistenceManager; this class only fixes which singleton is handed out.
      if (MySQLAdminPersistenceManager.instance == null )
      {
         MySQLAdminPersistenceManager.instance = new MySQLAdminPersistenceManager();
      }
      
      return MySQLAdminPersistenceManager.instance;
   }
}
