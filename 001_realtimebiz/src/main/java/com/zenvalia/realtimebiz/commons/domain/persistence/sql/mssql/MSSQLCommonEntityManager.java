package com.zenvalia.realtimebiz.commons.domain.persistence.sql.mssql;

import com.zenvalia.logging.VLogger;
import com.zenvalia.realtimebiz.RtbUtils;
import com.zenvalia.realtimebiz.commons.domain.CLOBEventProperty;
import com.zenvalia.realtimebiz.commons.domain.EventType;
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

public class MSSQLCommonEntityManager extends SQLCommonEntityManager {

	static VLogger logger = VLogger.getVLogger(MSSQLCommonEntityManager.class);
	private static MSSQLCommonEntityManager instance;

	private MSSQLCommonEntityManager() {
	}

	public static MSSQLCommonEntityManager getInstance() {
		if(instance == null) instance = new MSSQLCommonEntityManager();
		return instance;
	}

	@Override
	protected QueryBuilder getQueryBuilder(String table) {
		return new MSSQLQueryBuilder(table);
	}

	public CLOBEventProperty newCLOB() {
		try {
			Connection connection = ConnectorFactory.getConnection();
			Statement statement = connection.createStatement();
			statement.execute("INSERT INTO clob_event_property values('(empty)')");
			statement.close();
			statement = connection.createStatement();
			ResultSet rs = statement.executeQuery("select id,content from clob_event_property where id=SCOPE_IDENTITY()");
			if(rs.next()) {
				int id = rs.getInt("id");
				BufferedReader reader = new BufferedReader(rs.getCharacterStream("content"));
				Writer writer = new MSSQLCLOBStringWriter(connection, id);
				rs.close();
				statement.close();
				return new CLOBEventProperty("" + Integer.toString(id), writer, reader, connection);
			}
			rs.close();
			statement.close();
		} catch(Exception e) {
			logger.error("Creating CLOB", e);
		}
		return null;
	}

	public CLOBEventProperty getCLOB(String id) {
		try {
			Connection connection = ConnectorFactory.getConnection();
			connection.setAutoCommit(false);
			PreparedStatement statement = connection.prepareStatement("select content from clob_event_property where id=?");
			statement.setInt(1, Integer.parseInt(id));
			ResultSet rs = statement.executeQuery();
			if(rs.next()) {
				BufferedReader reader = new BufferedReader(rs.getCharacterStream("content"));
				Writer writer = new MSSQLCLOBStringWriter(connection, Integer.parseInt(id));
				return new CLOBEventProperty(id, writer, reader, connection);
			}
			rs.close();
			statement.close();
			connection.close();
		} catch(Exception e) {
			logger.error("Retrieving CLOB");
		}
		return null;
	}

	/*
	 * Returns true if the table tbapp already contains the priority column.
	 */
	@Override
	protected boolean checkPriorityColumn() {
		Connection connection = null;
		Statement statement = null;
		try {
			connection = ConnectorFactory.getConnection();
			statement = connection.createStatement();
			ResultSet rs = statement.executeQuery("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS " + 
												  "WHERE TABLE_NAME = 'tbApp' AND COLUMN_NAME = '" + EventType.escapeAttribute("priority") + "'");
			if (rs.next()) {
				rs.close();
				return true;
			}
			rs.close();
		} catch (Exception e) {
			logger.error("Error checkint tbapp " + EventType.escapeAttribute("priority") + " column existence");
		} finally {
			RtbUtils.jdbcClose(connection, statement);
		}
		return false;
	}

	@Override
	public String getSQLCurrentDate() {
		return "getdate()";
	}


	@Override
	public ArrayList getRTBSkins() {

		Connection connection = null;
		Statement s = null;

		try {
			ArrayList skins = new ArrayList();
			
			connection = ConnectorFactory.getConnection();
			s = connection.createStatement();

			String query = "SELECT * FROM tbskin";
			ResultSet rs = s.executeQuery( query );
			while ( rs.next() ) {
				RTBSkin currSkin = new RTBSkin(rs.getInt( "skin_id" ),
											   rs.getString( "skin_name" ),
											   rs.getInt( "skin_background_color" ),
											   rs.getFloat ( "skin_highlight_alpha" ),
											   rs.getInt( "skin_highlight_color" ),
											   rs.getInt( "skin_header_color" ),
											   rs.getInt ("skin_username_font_color"),
											   rs.getInt ("skin_logout_font_color"),
											   rs.getInt ("skin_theme_color"),
											   rs.getInt ("skin_datagrid_BG_color"),
											   0);
				skins.add(currSkin);
				try {
					currSkin.setTextColor(rs.getInt( "skin_text_color" ));
				} catch (SQLException sqe) {
					logger.error("Error missing text color column", sqe);
				}
			}

			rs.close();
			return skins;

		} catch ( Exception e ) {
			logger.error("Error retrieving RTBSkins", e);
	    } finally {
	    	RtbUtils.jdbcClose(connection, s);
		}

		return null;
	}

	@Override
	public void updateSkin(RTBSkin skin) {

		Connection connection = null;
		PreparedStatement s = null;

        try {
			connection = ConnectorFactory.getConnection();
			String query = "UPDATE tbskin "+
			                "SET skin_name = ?" + 
			                ", skin_highlight_alpha = " + skin.getHighlightAlpha() + 
			                ", skin_highlight_color = " + skin.getHighlightColor() + 
			                ", skin_background_color = " + skin.getBackgroundColor() + 
			                ", skin_header_color = " + skin.getHeaderColor() +
			                ", skin_username_font_color = " + skin.getUsernameFontColor() +
			                ", skin_logout_font_color = " + skin.getLogoutFontColor() +
			                ", skin_theme_color = " + skin.getThemeColor() +
			                ", skin_datagrid_BG_color = " + skin.getDataGridBGColor() +
			                ", skin_text_color = " + skin.getTextColor() +
		                " WHERE skin_id = " + skin.getId();
			s = connection.prepareStatement( query );
			s.setString(1, skin.getName());
			s.execute();
        } catch ( Exception e ) {
        	logger.error("Error updating RTBSkin " + skin, e);
        } finally {
        	RtbUtils.jdbcClose(connection, s);
        }
	}

	@Override
	public int addSkin(RTBSkin skin) {

		Connection connection = null;
		Statement s = null;

        try {
			connection = ConnectorFactory.getConnection();

			String query = "INSERT INTO tbskin (skin_id, skin_name, skin_highlight_alpha, skin_highlight_color, skin_background_color, skin_header_color, skin_username_font_color, skin_logout_font_color, skin_theme_color, skin_datagrid_BG_color, skin_text_color) " +
						   "VALUES (" + "tbskin_sequence" + "." + "nextval" + ", ?, " + 
							skin.getHighlightAlpha() + ", " + skin.getHighlightColor() + ", " +
							skin.getBackgroundColor() + ", " + 	skin.getHeaderColor() + ", " + skin.getUsernameFontColor() + ", " +
							skin.getLogoutFontColor() + ", "+ skin.getThemeColor() + ", " + skin.getDataGridBGColor() + ", " +
							skin.getTextColor() + ");";

			PreparedStatement insert = connection.prepareStatement( query );
			insert.setString(1, skin.getName());
			insert.execute();
			insert.close();
			
			s = connection.createStatement();
			ResultSet rs = s.executeQuery("SELECT" + ' ' + "tbskin_sequence.CURRVAL" + ' ' + "FROM dual");
			if(rs.next()) {
				int res = rs.getInt(1);
				rs.close();
				return res;
			}
			rs.close();
			return 1;

        } catch ( Exception e ) {
			logger.error("Error adding RTBSkin " +  skin, e);
        } finally {
        	RtbUtils.jdbcClose(connection, s);
		}
		return 1;
	}

	@Override
	public void setUserDefaultSkin(String username, int skinID) {

		Connection connection = null;
		PreparedStatement s = null;

        try {
			connection = ConnectorFactory.getConnection();

			String query = "UPDATE tbconsole_users_prefs " +
							"SET skin_id = " + skinID + 
							" WHERE username = ?";
			s = connection.prepareStatement( query );
			s.setString(1, username);
			s.execute();

        } catch ( Exception e ) {
        	logger.error("Error setting user skin", e);
        } finally {
        	RtbUtils.jdbcClose(connection, s);
		}
	}

	@Override
	public UserGroup addUserGroup(String name, String description, ArrayList apps) {
		
		// The assigned id is read back with IDENT_CURRENT
		Connection connection = null;
		PreparedStatement s = null;
		ResultSet rs = null;
		 
		try {
			// Insert basic user group data
			connection = ConnectorFactory.getConnection();
			s = connection.prepareStatement("INSERT INTO tbusergroup (group_name, group_description) values (?, ?)");
			s.setString(1, name);
			s.setString(2, description);
			s.execute();
			s.close();
			
			// Retrieve assigned id
			s = connection.prepareStatement("SELECT IDENT_CURRENT('tbusergroup')");
			rs = s.executeQuery();
			int groupID = -1;
			if(rs.next()) {
				groupID = rs.getInt(1);
				rs.close();
			} else {
				logger.error("addUserGroup: Critical error, failed get identity of tbusergroup adding " + name);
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
				return null;
			} catch (Exception e) {
				logger.error("Failed to rollback transaction", e);
			}
		} finally {
			RtbUtils.jdbcClose(connection, s, rs);
		}
		return null;
	}	
	
	@Override
	public boolean updateUserGroup(int id, String name, String description, ArrayList apps) {
		
		Connection connection = null;
		PreparedStatement s = null;
		UserGroup group = null;
		
		readLock.lock();
		Iterator iter = groups.iterator();
		while(iter.hasNext()) {
			UserGroup curr = (UserGroup)iter.next();
			if(curr.getId() == id) {
				group = curr;
				break;
			}
		}
		readLock.unlock();
		
		writeLock.lock();
		try {
			connection = ConnectorFactory.getConnection();
			connection.setAutoCommit(false);
			
			if(!name.equals(group.getName()) || !description.equals(group.getDescription())) {

				s = connection.prepareStatement("UPDATE tbusergroup SET group_name = ?, group_description = ? WHERE user_group_id = " + id);
				s.setString(1, name);
				s.setString(2, description);
				s.execute();
				s.close();
			}
			
			// Remove applications present in both lists, leaving only the ones to add and to delete
			ArrayList toAdd = new ArrayList(apps);
			ArrayList toDelete = new ArrayList(group.getAssociatedApplications());

			Iterator aIter = toAdd.iterator();
			while(aIter.hasNext()) {
				Iterator dIter = toDelete.iterator();
				String aCurr = (String)aIter.next();
				while(dIter.hasNext()) {
					if(aCurr.equals((String)dIter.next())) {
						aIter.remove();
						dIter.remove();
						break;
					}
				}
			}
			
			// Add new applications
			Iterator lIter = toAdd.iterator();
			s = connection.prepareStatement("INSERT INTO tbappusergroup(user_group_id, app_id) SELECT " + id + ", app_id" +
					" FROM tbapp WHERE app_name = ?");
			while(lIter.hasNext()) {
				s.setString(1, (String)lIter.next());
				s.execute();
			}
			s.close();
			
			// Remove dropped applications
			s = connection.prepareStatement("DELETE FROM tbappusergroup WHERE user_group_id = " + id +
					" AND app_id IN (SELECT app_id FROM tbapp WHERE app_name = ?)");
			lIter = toDelete.iterator();
			while(lIter.hasNext()) {
				s.setString(1, (String)lIter.next());
				s.execute();
			}
			s.close();
			connection.commit();
			
			group.setName(name);
			group.setDescription(description);
			
			group.getAssociatedApplications().removeAll(toDelete);
			group.getAssociatedApplications().addAll(toAdd);

			logger.info("Changed user group " + id + ". Set name " + name + ", description " + description + ", " + apps.size() + " associated applications");
			return true;
			
		} catch (SQLException sqe) {
			logger.error("Failed to change usergroup with id " + id);
			try {
				if(connection != null) connection.rollback();
				return false;
			} catch (Exception e) {
				logger.error("Failed to rollback transaction", e);
			}
		} finally {
			writeLock.unlock();
			RtbUtils.jdbcClose(connection, s);
		}
		return false;
	}
}
