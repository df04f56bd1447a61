package com.zenvalia.realtimebiz.bousers.persistence.sql.mysql;

import com.zenvalia.logging.VLogger;
import com.zenvalia.realtimebiz.RtbUtils;
import com.zenvalia.realtimebiz.bousers.BoUser;
import com.zenvalia.realtimebiz.bousers.persistence.sql.SQLBoUserEntityManager;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.factory.ConnectorFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MySQLBoUserEntityManager extends SQLBoUserEntityManager {

    private static VLogger logger = VLogger.getVLogger(MySQLBoUserEntityManager.class);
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
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = ConnectorFactory.getConnection();
            ps = conn.prepareStatement("INSERT INTO tbbouser (user_name) VALUES (?)");
            ps.setString(1, user.getUserName());
            ps.execute();
        } catch (Exception e) {
            logger.error("Error adding BoUser " + user.getUserName(), e);
            return false;
        } finally {
            RtbUtils.jdbcClose(conn, ps);
        }
        return true;
    }

    /* (non-Javadoc)
     * @see com.zenvalia.realtimebiz.bousers.persistence.BoUserEntityManager#addConsolePrefs(int)
     */
    public void addConsolePrefs(int id) {
        Connection c = null;
        PreparedStatement ps = null;

        if (id <= 0) {
            logger.warn("Called addConsolePrefs with an invalid ID");
            return;
        }

        try {
            c = ConnectorFactory.getConnection();
            ps = c.prepareStatement("INSERT INTO tbconsole_users_prefs(user_id) VALUES (?)");
            ps.setInt(1, id);
            ps.execute();
        } catch (SQLException sqe) {
            logger.error("Failed creating console prefs for userID: " + id, sqe);
        } finally {
            RtbUtils.jdbcClose(c, ps);
        }
    }

}
