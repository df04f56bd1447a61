package com.zenvalia.realtimebiz.bousers.persistence.sql.mysql;

import com.zenvalia.realtimebiz.bousers.BoUser;
import com.zenvalia.realtimebiz.bousers.persistence.sql.SQLBoUserEntityManager;

public class MySQLBoUserEntityManager extends SQLBoUserEntityManager {

    private static MySQLBoUserEntityManager instance;

    public static MySQLBoUserEntityManager getThreadInstance() {
        if (instance == null) {
            instance = new MySQLBoUserEntityManager();
        }
        return instance;
    }

    /* (non-Javadoc)
     * @see com.zenvalia.realtimebiz.bousers.persistence.BoUserEntityManager#addBoUser(com.zenvalia.realtimebiz.bousers.BoUser)
     */
    public boolean addBoUser(BoUser user) {
        //TODO implement
        return false;
    }

    /* (non-Javadoc)
     * @see com.zenvalia.realtimebiz.bousers.persistence.BoUserEntityManager#addConsolePrefs(int)
     */
    public void addConsolePrefs(int id) {
    }

}
