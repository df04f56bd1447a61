package com.zenvalia.realtimebiz.bousers.persistence.sql.mssql;

import com.zenvalia.logging.VLogger;
import com.zenvalia.realtimebiz.RtbUtils;
import com.zenvalia.realtimebiz.bousers.BoUser;
import com.zenvalia.realtimebiz.bousers.persistence.sql.SQLBoUserEntityManager;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.factory.ConnectorFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MSSQLBoUserEntityManager extends SQLBoUserEntityManager {

    private static VLogger logger = VLogger.getVLogger(MSSQLBoUserEntityManager.class);
    private static MSSQLBoUserEntityManager instance; 
    
    public static MSSQLBoUserEntityManager getThreadInstance(){
        if (instance == null){
            instance = new MSSQLBoUserEntityManager();
        }
        return instance;
    }
    
    public void addConsolePrefs(int id){
        Connection c = null;
        PreparedStatement ps = null;
        
        if (id <= 0){
            logger.warn("Called addConsolePrefs with an invalid ID");
            return;
        }
        
        try{
            c = ConnectorFactory.getConnection();
            ps = c.prepareStatement("INSERT INTO tbconsole_users_prefs(user_id) VALUES (?)");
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
