/*
 * Stores and loads shared entities in Oracle through JDBC connections from ConnectorFactory:
 * CLOB-backed event properties, display skins, a user's default skin and user groups. New ids come
 * from Oracle sequences, read with nextval or currval from dual. A CLOB is written into an
 * empty_clob() row locked with select for update. On success the CLOB methods hand their
 * still-open connection to the returned CLOBEventProperty; the other methods close theirs through
 * RtbUtils.jdbcClose in finally. The user-group methods run in manual-commit transactions and
 * change the inherited in-memory groups list under the inherited read and write locks; failures
 * are logged and reported as null, false or -1.
 */
package com.zenvalia.realtimebiz.commons.domain.persistence.sql.oracle;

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
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

public class OracleCommonEntityManager extends SQLCommonEntityManager {

    static VLogger logger = VLogger.getVLogger(OracleCommonEntityManager.class);
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static OracleCommonEntityManager instance;

    private OracleCommonEntityManager() {
	super();
    }

    public static OracleCommonEntityManager getInstance() {
	if (instance == null)
	    instance = new OracleCommonEntityManager();
	return instance;
    }

    @Override
    protected QueryBuilder getQueryBuilder(String table) {
	// Each call returns a new OracleQueryBuilder bound to the given table name.
	return new OracleQueryBuilder(table);
    }

    @Override
    public CLOBEventProperty newCLOB() {

	// Stays -1 when the sequence query yields no row; then nothing is inserted and null is
	// returned.
	int id = -1;

	try {

	    Connection connection = ConnectorFactory.getConnection();
	    Statement statement = connection.createStatement();
	    ResultSet rs = statement.executeQuery("select clob_event_property_sequence.nextval from dual");

	    if (rs.next()) {
		id = rs.getInt(1);
	    }

	    rs.close();

	    if (id != -1) {

		// empty_clob() gives the row a LOB locator that can be written to, which a null content
		// would not have.
		statement.execute("INSERT INTO clob_event_property values("
			+ id + ",empty_clob())");

		// Auto-commit is switched off only after the insert, so on an auto-committing connection
		// the row is already committed; the lock from the select below then lasts until the
		// connection held by the returned property commits or rolls back.
		connection.setAutoCommit(false);

		// Lock the new row so its CLOB can be written through the returned property
		rs = statement.executeQuery("select content from clob_event_property where id="
			+ id + " for update");

		if (rs.next()) {
		    Clob clob = rs.getClob(1);
		    rs.close();
		    statement.close();
		    // The connection is deliberately left open and passed to the property together with a
		    // writer and a reader over the same Clob, so the LOB and its row lock stay usable
		    // after this method returns.
		    return new CLOBEventProperty("" + id, clob
			    .setCharacterStream(0l), new BufferedReader(clob.getCharacterStream()), connection);
		}

		rs.close();
	    }

	    statement.close();

	} catch (Exception e) {
	    logger.error("Creating CLOB", e);
	}

	return null;
    }

    @Override
    public CLOBEventProperty getCLOB(String id) {
	try {

	    Connection connection = ConnectorFactory.getConnection();
	    // No for update here, so an existing row is read without being locked; auto-commit is
	    // still turned off on the connection the property receives.
	    connection.setAutoCommit(false);
	    PreparedStatement statement = connection.prepareStatement("select content from clob_event_property where id=?");
	    statement.setString(1, id);

	    ResultSet rs = statement.executeQuery();

	    if (rs.next()) {
		Clob clob = rs.getClob(1);
		rs.close();
		statement.close();
		return new CLOBEventProperty(id, clob.setCharacterStream(0l), new BufferedReader(clob
			.getCharacterStream()), connection);
	    }

	    rs.close();
	    statement.close();
	    // The connection is closed only on this not-found path; on success it belongs to the
	    // returned property.
	    connection.close();

	} catch (Exception e) {
	    logger.error("Retrieving CLOB");
	}

	return null;
    }

    /**
     * Looks in Oracle's user_tab_cols dictionary view for a TBAPP column whose upper-cased name
     * equals the escaped, upper-cased "priority"; true if any row matches, false if none matches
     * or the query fails.
     */
    protected boolean checkPriorityColumn() {
	Connection connection = null;
	Statement statement = null;

	try {
	    connection = ConnectorFactory.getConnection();
	    statement = connection.createStatement();

	    ResultSet rs = statement
		    .executeQuery("Select column_name from user_tab_cols where table_name = 'TBAPP' and upper(column_name) = '"
			    + EventType.escapeAttribute("priority").toUpperCase() + "'");

	    if (rs.next()) {
		rs.close();
		return true;
	    }

	    return false;

	} catch (Exception e) {
	    logger.error("Error checkint tbapp "
		    + EventType.escapeAttribute("priority") + " column existence");
	} finally {
	    RtbUtils.jdbcClose(connection, statement);
	}
	return false;
    }

    /**
     * Returns SQL text, not a date, for embedding in queries.
     */
    public String getSQLCurrentDate() {
	return "current_date";
    }

    /**
     * Returns every tbskin row as an RTBSkin, an empty list for an empty table, or null on any
     * other failure.
     */
    public ArrayList getRTBSkins() {
	Connection connection = null;
	Statement statement = null;
	try {
	    connection = ConnectorFactory.getConnection();
	    statement = connection.createStatement();

	    ArrayList skins = new ArrayList();

	    ResultSet rs = statement.executeQuery("SELECT * FROM tbskin");
	    while (rs.next()) {
		RTBSkin currSkin = new RTBSkin(rs.getInt("skin_id"), rs.getString("skin_name"), rs
			.getInt("skin_background_color"), rs.getFloat("skin_highlight_alpha"), rs
			.getInt("skin_highlight_color"), rs.getInt("skin_header_color"), rs
			.getInt("skin_username_font_color"), rs.getInt("skin_logout_font_color"), rs
			.getInt("skin_theme_color"), rs.getInt("skin_datagrid_BG_color"), 0);
		skins.add(currSkin);
		// Text color is read separately after the skin is added, so a missing skin_text_color
		// column only logs and still keeps the skin with its constructed text color.
		try {
		    currSkin.setTextColor(rs.getInt("skin_text_color"));
		} catch (java.sql.SQLException sqe) {
		    logger.error("Error missing text color column", sqe);
		}
	    }

	    rs.close();

	    return skins;
	} catch (Exception e) {
	    logger.error("Error retrieving RTBSkins", e);
	} finally {
	    RtbUtils.jdbcClose(connection, statement);
	}
	return null;
    }

    public void updateSkin(RTBSkin skin) {
	Connection connection = null;
	PreparedStatement statement = null;

	try {
	    connection = ConnectorFactory.getConnection();
	    // Only the name is bound as a parameter; the numeric fields and the id are concatenated
	    // into the SQL as literals.
	    String query = "UPDATE tbskin SET skin_name = ?"
		    + ", skin_highlight_alpha = " + skin.getHighlightAlpha()
		    + ", skin_highlight_color = " + skin.getHighlightColor()
		    + ", skin_background_color = " + skin.getBackgroundColor()
		    + ", skin_header_color = " + skin.getHeaderColor()
		    + ", skin_username_font_color = " + skin.getUsernameFontColor()
		    + ", skin_logout_font_color = " + skin.getLogoutFontColor()
		    + ", skin_theme_color = " + skin.getThemeColor() + ", skin_datagrid_BG_color = "
		    + skin.getDataGridBGColor() + ", skin_text_color = " + skin.getTextColor()
		    + " WHERE skin_id = " + skin.getId();
	    statement = connection.prepareStatement(query);
	    statement.setString(1, skin.getName());
	    statement.execute();
	} catch (Exception e) {
	    logger.error("Error updating RTBSkin " + skin, e);
	} finally {
	    RtbUtils.jdbcClose(connection, statement);
	}
    }

    public int addSkin(RTBSkin skin) {

	Connection connection = null;
	Statement statement = null;

	try {
	    connection = ConnectorFactory.getConnection();
	    statement = connection.createStatement();

	    // The id comes from tbskin_sequence.nextval inside the insert itself, with the name bound
	    // as the single parameter.
	    String query = "INSERT INTO tbskin (skin_id, skin_name, skin_highlight_alpha, skin_highlight_color, skin_background_color, skin_header_color, skin_username_font_color, skin_logout_font_color, skin_theme_color, skin_datagrid_BG_color, skin_text_color) VALUES (tbskin_sequence.nextval, ?, "
		    + skin.getHighlightAlpha() + ", "
		    + skin.getHighlightColor() + ", " + skin.getBackgroundColor() + ", "
		    + skin.getHeaderColor() + ", " + skin.getUsernameFontColor() + ", "
		    + skin.getLogoutFontColor() + ", " + skin.getThemeColor() + ", "
		    + skin.getDataGridBGColor() + ", " + skin.getTextColor() + ")";

	    PreparedStatement insert = connection.prepareStatement(query);
	    try {
		insert.setString(1, skin.getName());
		insert.execute();
	    } finally {
		insert.close();
	    }

	    // CURRVAL is per session, so on this same connection it returns the id the insert just
	    // generated: if nextval gave 12, this returns 12 even if other sessions have advanced the
	    // sequence meanwhile.
	    ResultSet rs = statement.executeQuery("SELECT tbskin_sequence.CURRVAL FROM dual");

	    if (rs.next()) {
		int res = rs.getInt(1);
		rs.close();
		return res;
	    }

	} catch (Exception e) {
	    logger.error("Error adding RTBSkin " + skin, e);
	} finally {
	    RtbUtils.jdbcClose(connection, statement);
	}

	return -1;

    }

    public void setUserDefaultSkin(String username, int skinID) {
	Connection connection = null;
	PreparedStatement statement = null;

	try {

	    connection = ConnectorFactory.getConnection();
	    // An unknown username updates zero rows and raises no error.
	    statement = connection.prepareStatement("UPDATE tbconsole_users_prefs SET skin_id = " + skinID + " WHERE username = ?");
	    statement.setString(1, username);

	    statement.execute();

	} catch (Exception e) {
	    logger.error("Error setting user skin", e);
	} finally {
	    RtbUtils.jdbcClose(connection, statement);
	}

    }

    public UserGroup addUserGroup(String name, String description, ArrayList apps) {
	Connection connection = null;
	PreparedStatement s = null;
	ResultSet rs = null;

	try {
	    connection = ConnectorFactory.getConnection();
	    // Group row and app links go in one transaction, so a failure leaves neither.
	    connection.setAutoCommit(false);

	    s = connection
		    .prepareStatement("INSERT INTO tbusergroup (user_group_id, group_name, group_description) values (tbusergroup_sequence.NEXTVAL, ?, ?)");

	    s.setString(1, name);
	    s.setString(2, description);

	    s.execute();
	    s.close();

	    Iterator iter = apps.iterator();
	    // tbusergroup_sequence.CURRVAL still holds the id generated by the group insert in this
	    // session; an app name with no tbapp row selects nothing and adds no link.
	    s = connection
		    .prepareStatement("INSERT INTO tbappusergroup(app_group_id, user_group_id, app_id) "
			    + "SELECT tbappusergroup_sequence.NEXTVAL, tbusergroup_sequence.CURRVAL, app_id FROM tbapp WHERE app_name = ?");
	    while (iter.hasNext()) {
		s.setString(1, (String) iter.next());
		s.execute();
	    }

	    s.close();

	    int groupID = -1;

	    s = connection.prepareStatement("SELECT tbusergroup_sequence.CURRVAL FROM dual");

	    rs = s.executeQuery();

	    if (rs.next()) {
		groupID = rs.getInt(1);
		rs.close();
		s.close();
		// Commit comes before the cached list changes, so memory holds only groups already stored.
		connection.commit();
		UserGroup group = new UserGroup(groupID, name, description, apps);
		writeLock.lock();
		groups.add(group);
		writeLock.unlock();
		logger.info("Created user group " + name);
		CommonEntityManagerFactory.getCommonEntityManager().update();
		return group;
	    } else {
		logger.error("addUserGroup: Critical error, failed to retrieve tbusergroup_sequence.CURRVAL adding "
			+ name);
		return null;
	    }

	} catch (SQLException sqe) {
	    logger.error("Error creating group " + name, sqe);
	} finally {
	    try {
		if (connection != null)
		    connection.rollback();
	    } catch (Exception e) {
		logger.error("Error rolling back connection", e);
	    }

	    RtbUtils.jdbcClose(connection, s, rs);
	}

	return null;

    }

    public boolean updateUserGroup(int id, String name, String description, ArrayList apps) {
	Connection connection = null;
	PreparedStatement s = null;

	UserGroup group = null;

	// Finds the cached group by id under the read lock; if no id matches, group stays null.
	readLock.lock();
	Iterator iter = groups.iterator();
	while (iter.hasNext()) {
	    UserGroup curr = (UserGroup) iter.next();
	    if (curr.getId() == id) {
		group = curr;
		break;
	    }
	}
	readLock.unlock();

	// The write lock is held for the whole database update, so readers never see the cached group
	// mid-change.
	writeLock.lock();

	try {

	    connection = ConnectorFactory.getConnection();
	    connection.setAutoCommit(false);

	    // tbusergroup is touched only when the name or the description differs from the cached
	    // group.
	    if (!name.equals(group.getName()) || !description.equals(group.getDescription())) {
		s = connection.prepareStatement("UPDATE tbusergroup SET group_name = ?, group_description = ? WHERE user_group_id = " + id);

		s.setString(1, name);
		s.setString(2, description);

		s.execute();

		s.close();
	    }

	    // toAdd is the caller's own list, so the matching below removes entries from the caller's
	    // apps.
	    ArrayList toAdd = apps;
	    ArrayList toDelete = new ArrayList(group.getAssociatedApplications());

	    Iterator aIter = toAdd.iterator();

	    // Drop applications present in both lists: what is left is to be added or deleted
	    while (aIter.hasNext()) {
		// Each match removes one occurrence from each list; for example old [A, B, C] and new [B,
		// C, D] leave toAdd [D] and toDelete [A].
		Iterator dIter = toDelete.iterator();
		String aCurr = (String) aIter.next();
		while (dIter.hasNext()) {
		    if (aCurr.equals(dIter.next())) {
			aIter.remove();
			dIter.remove();
			break;
		    }
		}

	    }

	    Iterator lIter = toAdd.iterator();

	    // Links are added by app name; names absent from tbapp insert nothing.
	    s = connection.prepareStatement("INSERT INTO tbappusergroup(app_group_id, user_group_id, app_id) SELECT tbappusergroup_sequence.NEXTVAL, "
		    + id + ", app_id FROM tbapp WHERE app_name = ?");

	    while (lIter.hasNext()) {
		s.setString(1, (String) lIter.next());
		s.execute();
	    }

	    s.close();

	    s = connection.prepareStatement("DELETE FROM tbappusergroup WHERE user_group_id = "
		    + id + " AND app_id IN (SELECT app_id FROM tbapp WHERE app_name = ?)");

	    lIter = toDelete.iterator();

	    while (lIter.hasNext()) {
		s.setString(1, (String) lIter.next());
		s.execute();
	    }

	    s.close();

	    // The cached group changes only after this commit succeeds, so an SQLException leaves it
	    // as it was.
	    connection.commit();

	    group.setName(name);
	    group.setDescription(description);
	    // removeAll drops every occurrence of a deleted name, while addAll appends the new names.
	    group.getAssociatedApplications().removeAll(toDelete);
	    group.getAssociatedApplications().addAll(toAdd);

	    logger.info("Changed user group " + id + ". Set name " + name
		    + ", description " + description + ", " + apps.size() + " associated applications");

	    return true;
	} catch (SQLException sqe) {
	    logger.error("Failed to change usergroup with id " + id, sqe);
	} finally {
	    // The lock is released before the rollback and close, which on the success path finds
	    // nothing to undo.
	    writeLock.unlock();
	    try {
		if (connection != null)
		    connection.rollback();
	    } catch (Exception e) {
		logger.error("Failed to rollback transaction", e);
	    }
	    RtbUtils.jdbcClose(connection, s);
	}
	return false;

    }

}
