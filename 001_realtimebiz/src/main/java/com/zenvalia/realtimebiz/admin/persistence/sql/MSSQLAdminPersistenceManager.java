package com.zenvalia.realtimebiz.admin.persistence.sql;

import com.zenvalia.realtimebiz.admin.persistence.IAdminPersistenceManager;

/**
 * persistence manager for administration objects using MSSQL
 */
public class MSSQLAdminPersistenceManager extends SQLAdminPersistenceManager
{
   /**
    * singleton instance
    */
   private static MSSQLAdminPersistenceManager instance;
   
   /**
    * internal constructor
    */
   private MSSQLAdminPersistenceManager(){}
   
   /**
    * get an instance of the AdminManager ( singleton )
    * @return the instance of AdminManager
    */
   public static IAdminPersistenceManager getInstance()
   {
      // Created on the first call and reused afterwards. All behaviour comes from
      // SQLAdminPersistenceManager; this class only fixes which singleton is handed out.
      if ( MSSQLAdminPersistenceManager.instance == null )
      {
         MSSQLAdminPersistenceManager.instance = new MSSQLAdminPersistenceManager();
      }
      
      return MSSQLAdminPersistenceManager.instance;
   }
}
