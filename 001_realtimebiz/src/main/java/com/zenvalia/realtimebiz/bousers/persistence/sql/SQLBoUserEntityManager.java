/*
 * Implements the BoUser persistence operations with plain JDBC against tbbouser and
 * tbconsole_users_prefs, which are linked by tbconsole_users_prefs.user_id = tbbouser.bo_user_id.
 * Each method takes a connection from ConnectorFactory, runs one prepared statement and releases
 * everything through RtbUtils.jdbcClose in a finally block. Errors are logged rather than thrown
 * and become sentinel results: -1, false, null or 0. A console prefs row is copied from an
 * existing tbbouser row, so addBoUser must come before getBoUserId and addConsolePrefs. Subclasses
 * supply the instance and may override the inserts where keys need explicit generation.
 */
package com.zenvalia.realtimebiz.bousers.persistence.sql;

import com.zenvalia.logging.VLogger;
import com.zenvalia.realtimebiz.RtbUtils;
import com.zenvalia.realtimebiz.bousers.BoUser;
import com.zenvalia.realtimebiz.bousers.persistence.BoUserEntityManager;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.factory.ConnectorFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class SQLBoUserEntityManager implements BoUserEntityManager {

    private static VLogger logger = VLogger.getVLogger(SQLBoUserEntityManager.class);

    /**
     * Returns the first matching bo_user_id, or -1 both when no row matches and when the query
     * fails, so callers cannot tell these cases apart.
     */
    public int getBoUserId(String userName) {
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            c = ConnectorFactory.getConnection();
            ps = c.prepareStatement("SELECT bo_user_id FROM tbbouser WHERE user_name = ?");
            ps.setString(1, userName);
            rs = ps.executeQuery();
            if (rs.next()) {
                // Returning inside try still runs the finally block, so the connection is closed
                // before the id reaches the caller.
                return rs.getInt("bo_user_id");
            }
        } catch (SQLException sqle) {
            logger.error("Failed to get id for bouser " + userName, sqle);
        } finally {
            RtbUtils.jdbcClose(c, ps, rs);
        }
        return -1;
    }   
    public boolean hasConsolePrefs(String name){
        if (name == null || name.length() == 0){
            logger.warn("Called hasConsolePrefs with an empty name");
            return false;
        }
        
        Connection c = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        
        try{
            c = ConnectorFactory.getConnection();
            // The inner join counts a prefs row only if its user_id matches a tbbouser row with
            // this name.
            ps = c.prepareStatement(
                "SELECT id FROM tbconsole_users_prefs, tbbouser "+
                "WHERE " +
                    "tbconsole_users_prefs.user_id = tbbouser.bo_user_id " +
                    "AND tbbouser.user_name = ?");
            ps.setString(1, name);
            rs = ps.executeQuery();
            // Any matching row is enough; duplicate prefs rows still give true.
            return rs.next();
        }
        catch(SQLException sqe){
            logger.error("Failed to check console prefs", sqe);
        }
        finally{
            RtbUtils.jdbcClose(c, ps, rs);
        }
        return false;
    }
    
    /**
     * Only checks that the name exists. The returned BoUser carries just the given name, with null
     * as its second argument, and no stored column. Returns null for an empty name, for no match,
     * or for any exception.
     */
    public BoUser getBoUser(String userName) {
        if (userName == null || userName.length() == 0){ return null; }
    	BoUser bu = null;
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try{
            conn = ConnectorFactory.getConnection();
            ps = conn.prepareStatement("SELECT bo_user_id FROM tbbouser WHERE user_name = ?");
            ps.setString(1, userName);
            rs = ps.executeQuery();
            if (rs.next()){
                bu = new BoUser(userName,null);
            }
        }
        catch(Exception e){
             logger.error("Error getting bouser", e);
        }
        finally{
            RtbUtils.jdbcClose(conn, ps, rs);
        }
        return bu;
    }
    
    /**
     * The subquery resolves the name to an id. If the user or its prefs row is missing, the update
     * changes zero rows and nothing reports it, so addConsolePrefs must have run first.
     */
    public void setTipSetting(String name, short value){
        if (name == null || name.length() == 0){
            logger.warn("Called setTipSetting with an empty name");
            return;
        }
        
        logger.info("Setting display tip for " + name + " : " + value);
        Connection c = null;
        PreparedStatement ps = null;
        
        try{
            c = ConnectorFactory.getConnection();
            ps = c.prepareStatement(
                    "UPDATE tbconsole_users_prefs " +
                        "SET display_tip = ? " +
                        "WHERE user_id = (SELECT bo_user_id FROM tbbouser WHERE user_name = ?)");
            ps.setShort(1, value);
            ps.setString(2, name);
            ps.execute();
        }
        catch(SQLException sqe){
            logger.error("Failed to set tip setting", sqe);
        }
        finally{
            RtbUtils.jdbcClose(c, ps, null);
        }
    }
    
    /**
     * Uses the same join as hasConsolePrefs. A stored 0 cannot be told apart from an empty name, a
     * missing row or an SQL error, which also return 0.
     */
    public short getTipSetting(String name){
        if (name == null || name.length() == 0){
            logger.warn("Called getTipSetting with an empty name");
            return 0;
        }
        
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try{
            c = ConnectorFactory.getConnection();
            ps = c.prepareStatement(
                "SELECT display_tip FROM tbconsole_users_prefs, tbbouser "+
                "WHERE " +
                    "tbconsole_users_prefs.user_id = tbbouser.bo_user_id " +
                    "AND tbbouser.user_name = ?");
            ps.setString(1, name);
            rs = ps.executeQuery();
            if (rs.next()) {
                // Under JDBC, getShort returns 0 for an SQL NULL, so a null display_tip also reads
                // as 0.
                return rs.getShort("display_tip");
            }
        }
        catch(SQLException sqe){
            logger.error("Failed to get display_tip for user: "+name, sqe);
        }
        finally{
            RtbUtils.jdbcClose(c, ps, rs);
        }
        return 0;
    }

    /**
     * Copies the user's id and name from tbbouser into a new prefs row and leaves the row id to
     * the database. A positive id with no matching user inserts nothing. The statement does not
     * check for an existing row, so callers use hasConsolePrefs to avoid duplicates.
     */
    public void addConsolePrefs(int id){
        Connection c = null;
        PreparedStatement ps = null;
        
        if (id <= 0){
            logger.warn("Called addConsolePrefs with an invalid ID");
            return;
        }
        
        try{
            c = ConnectorFactory.getConnection();
            ps = c.prepareStatement("INSERT INTO tbconsole_users_prefs(user_id, username) SELECT bo_user_id, user_name FROM tbbouser WHERE bo_user_id = ?");
            ps.setInt(1, id);
            ps.execute();
        }
        catch(SQLException sqe){
            logger.error("Failed creating console prefs for userID: "+id, sqe);
        }
        finally{
            RtbUtils.jdbcClose(c, ps);
        }
    }
    
	/**
	 * Inserts only the name and leaves bo_user_id to the database; the new id is not returned and
	 * must be fetched with getBoUserId. Any exception, not just SQLException, yields false.
	 */
	public boolean addBoUser(BoUser user){
        // adds this to the database...
		Connection conn = null;
        PreparedStatement ps = null;
		
		try {
            conn = ConnectorFactory.getConnection();
			String sql = "INSERT INTO tbbouser (user_name) VALUES (?)";
            ps = conn.prepareStatement(sql);
			ps.setString(1, user.getUserName());
            ps.execute();
		} catch (Exception e) {
            logger.error("Error adding BoUser " + user.getUserName(), e);
            return false;
        }
        finally {
            RtbUtils.jdbcClose(conn, ps);
        }
        return true;
	}
}
