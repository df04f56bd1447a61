/*
 * MySQL variant that keeps every inherited SQL operation unchanged; getThreadInstance creates one
 * static instance on its first call and returns that object afterwards.
 */
package com.zenvalia.realtimebiz.bousers.persistence.sql.mysql;

import com.zenvalia.realtimebiz.bousers.persistence.sql.SQLBoUserEntityManager;

public class MySQLBoUserEntityManager extends SQLBoUserEntityManager {

    private static MySQLBoUserEntityManager instance;

    public static MySQLBoUserEntityManager getThreadInstance() {
        if (instance == null) {
            instance = new MySQLBoUserEntityManager();
        }
        return instance;
    }

}
