/*
 * MySQL-backed entity manager, created lazily as a single shared instance, that hands the
 * inherited SQL logic a MySQL query builder and MySQL's current-time expression. It creates and
 * reads rows of clob_event_property and wraps them in a CLOBEventProperty that keeps the open
 * connection, a reader over the content and a writer tied to the row id. Skins and user groups are
 * inserted, and the generated key is read back with LAST_INSERT_ID() on the same connection. A new
 * user group and its application links are committed in one transaction; only then is the group
 * added to the inherited groups list under writeLock and update() called on the factory's manager.
 */
package com.zenvalia.realtimebiz.commons.domain.persistence.sql.mysql;

import com.zenvalia.logging.VLogger;
import com.zenvalia.realtimebiz.RtbUtils;
import com.zenvalia.realtimebiz.commons.domain.CLOBEventProperty;
import com.zenvalia.realtimebiz.commons.domain.RTBSkin;
import com.zenvalia.realtimebiz.commons.domain.UserGroup;
import com.zenvalia.realtimebiz.commons.domain.persistence.factory.CommonEntityManagerFactory;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.QueryBuilder;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.SQLCommonEntityManager;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.factory.ConnectorFactory;

import java.io.BufferedReader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

public class MySQLCommonEntityManager extends SQLCommonEntityManager {

	static VLogger logger = VLogger.getVLogger(MySQLCommonEntityManager.class) ;
	
	private static MySQLCommonEntityManager instance ;
	
	private MySQLCommonEntityManager() {
		
	}

	/**
	 * The instance is created on the first call, and every later call returns that same object.
	 */
	public static MySQLCommonEntityManager getInstance() {
		if (instance == null) instance = new MySQLCommonEntityManager() ;
		return instance ;
	}

	/**
	 * Each call returns a new builder for the given main table, so builders share no selector or
	 * condition state between queries.
	 */
	protected QueryBuilder getQueryBuilder(String mainTable) {
		return new MySQLQueryBuilder(mainTable) ;
	}
	
	/**
	 * Inserts an empty row and reads it back to get its id. The connection is not closed here: it
	 * is passed to the returned CLOBEventProperty with the writer that targets that id. Returns
	 * null if the read-back finds no row or if any exception is thrown, which is logged.
	 */
	public CLOBEventProperty newCLOB() {
		try {
			Connection connection = ConnectorFactory.getConnection();
			Statement statement = connection.createStatement();
			statement.execute("INSERT INTO clob_event_property(content) values('')");
			statement.close();
			statement = connection.createStatement();
			// LAST_INSERT_ID() is kept per connection, so this select has to run on the connection
			// that did the insert.
			ResultSet rs = statement.executeQuery("select id,content from clob_event_property where id=LAST_INSERT_ID()");
			if(rs.next()) {
				int id = rs.getInt("id");
				BufferedReader reader = new BufferedReader(rs.getCharacterStream("content"));
				Writer writer = new MySQLCLOBStringWriter(connection, id);
				rs.close();
				statement.close();
				return new CLOBEventProperty(Integer.toString(id), writer, reader, connection);
			}
			rs.close();
			statement.close();
		} catch(Exception e) {
			logger.error("Creating CLOB", e);
		}
		return null ;
	}

	/**
	 * The id must parse as an int; a NumberFormatException is caught and gives null like any other
	 * failure. Auto-commit is turned off on the connection that goes into the result. When no row
	 * matches, the connection is closed and null is returned.
	 */
	public CLOBEventProperty getCLOB(String id) {
		try {
			Connection connection = ConnectorFactory.getConnection();
			connection.setAutoCommit(false);
			PreparedStatement statement = connection.prepareStatement("select content from clob_event_property where id=?");
			statement.setInt(1, Integer.parseInt(id));
			ResultSet rs = statement.executeQuery();
			if(rs.next()) {
				BufferedReader reader = new BufferedReader(rs.getCharacterStream("content"));
				Writer writer = new MySQLCLOBStringWriter(connection, Integer.parseInt(id));
				rs.close();
				statement.close();
				return new CLOBEventProperty(id, writer, reader, connection);
			}
			rs.close();
			statement.close();
			connection.close();
		} catch(Exception e) {
			logger.error("Retrieving CLOB", e);
		}
		return null ;
	}
	
	protected boolean checkPriorityColumn() {
		return false ;
	}
	
	/**
	 * Returned as SQL text for callers to place in a query, so the database clock is used rather
	 * than the JVM's.
	 */
	public String getSQLCurrentDate() {
		return "now()" ;
	}
	
	//skins
	public int addSkin(RTBSkin skin) {

		Connection connection = null;
		PreparedStatement s = null;

		try {
			connection = ConnectorFactory.getConnection();

			String query = "INSERT INTO tbskin (skin_name, skin_highlight_alpha, skin_highlight_color, skin_background_color, skin_header_color, skin_username_font_color, skin_logout_font_color, skin_theme_color, skin_datagrid_BG_color, skin_text_color) " +
						   "VALUES (?, " + 
							skin.getHighlightAlpha() + ", " + skin.getHighlightColor() + ", " +
							skin.getBackgroundColor() + ", " + skin.getHeaderColor() + ", " + skin.getUsernameFontColor() + ", " +
							skin.getLogoutFontColor() + ", " + skin.getThemeColor() + ", " + skin.getDataGridBGColor() + ", " +
							skin.getTextColor() + ")";

			s = connection.prepareStatement( query );
			s.setString(1, skin.getName());
			s.execute();
			s.close();

			// LAST_INSERT_ID() is kept per connection
			s = connection.prepareStatement("SELECT LAST_INSERT_ID()");
			ResultSet rs = s.executeQuery();
			if(rs.next()) {
				int res = rs.getInt(1);
				rs.close();
				return res;
			}
			rs.close();

		} catch ( Exception e ) {
			logger.error("Error adding RTBSkin " +  skin, e);
		} finally {
			RtbUtils.jdbcClose(connection, s);
		}
		return -1;
	}
	
	
	
	/**
	 * apps must be non-null and hold Strings, since each element is cast. Only SQLException is
	 * caught and rolled back; other exceptions leave through the finally block, which still closes
	 * the resources. Returns null on failure, including when no generated id can be read.
	 */
	public UserGroup addUserGroup(String name, String description,
			ArrayList apps) {

		Connection connection = null;
		PreparedStatement s = null;
		ResultSet rs = null;

		try {
			connection = ConnectorFactory.getConnection();
			connection.setAutoCommit(false);
			s = connection.prepareStatement("INSERT INTO tbusergroup (group_name, group_description) values (?, ?)");
			s.setString(1, name);
			s.setString(2, description);
			s.execute();
			s.close();

			// Retrieve the id assigned on this connection
			s = connection.prepareStatement("SELECT LAST_INSERT_ID()");
			rs = s.executeQuery();
			int groupID = -1;
			if(rs.next()) {
				groupID = rs.getInt(1);
				rs.close();
			} else {
				logger.error("addUserGroup: Critical error, failed get identity of tbusergroup adding " + name);
				connection.rollback();
				return null;
			}
			s.close();

			// Add associated applications
			s = connection.prepareStatement("INSERT INTO tbappusergroup(user_group_id, app_id) SELECT " + groupID + ", app_id" +
											" FROM tbapp WHERE app_name = ?");
			Iterator iter = apps.iterator();
			while(iter.hasNext()) {
				s.setString(1, (String)iter.next());
				s.execute();
			}
			s.close();
			// The commit comes before the cache update, so the in-memory groups list receives only
			// groups that were committed.
			connection.commit();

			UserGroup group = new UserGroup(groupID, name, description, apps);
			writeLock.lock();
			groups.add(group);
			writeLock.unlock();
			logger.info("Created usergroup " + name);
			CommonEntityManagerFactory.getCommonEntityManager().update();

			return group;

		} catch (SQLException sqe) {
			logger.error("Failed to create usergroup " + name, sqe);
			try {
				if(connection != null) connection.rollback();
			} catch (Exception e) {
				logger.error("Failed to rollback transaction", e);
			}
		} finally {
			RtbUtils.jdbcClose(connection, s, rs);
		}
		return null ;
	}
	
}
