/*
 * Oracle variant of the SQL BoUser manager. It reuses the inherited queries and overrides both
 * inserts, so primary keys come from tbbouser_sequence and tbconsole_users_prefs_sequence rather
 * than from the table. getThreadInstance creates one static instance on its first call and returns
 * that object afterwards.
 */
package com.zenvalia.realtimebiz.bousers.persistence.sql.oracle;

import com.zenvalia.logging.VLogger;
import com.zenvalia.realtimebiz.RtbUtils;
import com.zenvalia.realtimebiz.bousers.BoUser;
import com.zenvalia.realtimebiz.bousers.persistence.sql.SQLBoUserEntityManager;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.factory.ConnectorFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class OracleBoUserEntityManager extends SQLBoUserEntityManager {

    private static VLogger logger = VLogger.getVLogger(OracleBoUserEntityManager.class);
    private static OracleBoUserEntityManager instance; 
    
    public static OracleBoUserEntityManager getThreadInstance(){
        if (instance == null){
            instance = new OracleBoUserEntityManager();
        }
        return instance;
    }
    
    /**
     * Uses the same id guard and INSERT...SELECT as the inherited version. NEXTVAL fills the prefs
     * row id, and one sequence value is drawn for each tbbouser row selected.
     */
    public void addConsolePrefs(int id){
        Connection c = null;
        PreparedStatement ps = null;
        
        if (id <= 0){
            logger.warn("Called addConsolePrefs with an invalid id");
            return;
        }
        
        try{
            c = ConnectorFactory.getConnection();
            ps = c.prepareStatement("INSERT INTO tbconsole_users_prefs(id, user_id, username) SELECT tbconsole_users_prefs_sequence.NEXTVAL, bo_user_id, user_name FROM tbbouser WHERE bo_user_id = ?");
            ps.setInt(1, id);
            ps.execute();
        }
        catch(SQLException sqe){
            logger.error("Failed creating console prefs for userID: "+id);
        }
        finally{
            RtbUtils.jdbcClose(c, ps);
        }
    }
    /**
     * bo_user_id comes from tbbouser_sequence.NEXTVAL, and the value is not returned, so callers
     * look it up with getBoUserId afterwards. Any exception yields false after being logged.
     */
    public boolean addBoUser(BoUser user){
        // adds this to the database...
        Connection conn = null;
        PreparedStatement ps = null;
        
        try{
            conn = ConnectorFactory.getConnection();
            String sql = "INSERT INTO tbbouser (bo_user_id, user_name) VALUES (tbbouser_sequence.NEXTVAL, ?)";
            ps = conn.prepareStatement(sql);
            ps.setString(1, user.getUserName());
            ps.execute();
        }
        catch (Exception e){logger.error("Error adding BoUser " + user.getUserName(), e);return false;}
        finally{RtbUtils.jdbcClose(conn, ps);}
        
        return true;
    }
}
