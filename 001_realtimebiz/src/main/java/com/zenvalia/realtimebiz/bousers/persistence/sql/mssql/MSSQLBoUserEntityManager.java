/*
 * MSSQL variant that keeps every inherited SQL operation unchanged; getThreadInstance creates one
 * static instance on its first call and returns that object afterwards.
 */
package com.zenvalia.realtimebiz.bousers.persistence.sql.mssql;

import com.zenvalia.realtimebiz.bousers.persistence.sql.SQLBoUserEntityManager;

public class MSSQLBoUserEntityManager extends SQLBoUserEntityManager {

    private static MSSQLBoUserEntityManager instance; 
    
    public static MSSQLBoUserEntityManager getThreadInstance(){
        if (instance == null){
            instance = new MSSQLBoUserEntityManager();
        }
        return instance;
    }
    
}
