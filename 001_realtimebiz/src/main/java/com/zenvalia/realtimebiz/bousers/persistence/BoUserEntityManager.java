package com.zenvalia.realtimebiz.bousers.persistence;

import com.zenvalia.realtimebiz.bousers.BoUser;

/**
 * Persistence operations for BoUsers and their
 * console preferences.
 */
public interface BoUserEntityManager {

    /**
     * Returns the BoUser object for the user with the given name
     */
    public BoUser getBoUser(String userName);
    
    /**
     * Implementations shown return false when the insert fails.
     */
    public boolean addBoUser(BoUser boUser);

    /**
     * Implementations shown return -1 when no user matches or the lookup fails.
     */
    public int getBoUserId(String userName);

    /**
     * Create a row in the console preferences table
     * for the user with the given id
     * @param id
     */
    public void addConsolePrefs(int id);

    public void setTipSetting(String user_name, short value);

    public short getTipSetting(String userName);

    public boolean hasConsolePrefs(String userName);
}
