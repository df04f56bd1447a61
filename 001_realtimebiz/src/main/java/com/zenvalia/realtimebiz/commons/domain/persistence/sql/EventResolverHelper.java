/*
 * Prepares and caches SQL statements for each event type on one JDBC connection.
 * getPreparedStatement derives a table name from the application and event name and reuses the
 * cached statement for that table if there is one. Otherwise it asks the entity manager for the
 * event type's escaped data-minable property names and prepares a select of those columns by
 * event_id. A separate statement, which looks up an event type's application and event name, is
 * prepared once in the constructor.
 */
package com.zenvalia.realtimebiz.commons.domain.persistence.sql;

import com.zenvalia.realtimebiz.commons.domain.EventType;
import com.zenvalia.realtimebiz.commons.domain.persistence.CommonEntityManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;

public class EventResolverHelper {

//	Get the Event Type Name and Application
	private static final String GET_NAME_AND_EVENTYPE_SQL = "select ta.app_name, tt.event_name from tbapp ta, tbevent_type tt "+
	"where tt.event_type_id = ? and ta.app_id = tt.app_id";
	

	/**
	 * Maps each table name to its prepared statement; nothing here removes entries, so the
	 * statements stay bound to the connection for as long as this helper lives.
	 */
	private HashMap preparedStatementCache;
	private PreparedStatement eventTypeNameAndApplicationStatement;
	private Connection connection;
	private CommonEntityManager entityManager;
	
	public EventResolverHelper(Connection conn, CommonEntityManager entityManager) throws SQLException {
		connection = conn;
		preparedStatementCache = new HashMap();
		
		this.entityManager = entityManager;
		eventTypeNameAndApplicationStatement = connection.prepareStatement(GET_NAME_AND_EVENTYPE_SQL);
	}
	
	public Connection getConnection() {
		return connection;
	}
	
	public PreparedStatement getEventTypeNameAndApplicationStatement() {
		return eventTypeNameAndApplicationStatement;
	}
	
	
	public PreparedStatement getPreparedStatement(
			String application, 
			String eventType) throws SQLException {
		
				
		String tableName = getTableName(application, eventType);
		PreparedStatement preparedStatement = (PreparedStatement)preparedStatementCache.get(tableName);
		
		if (preparedStatement != null) { return preparedStatement; }
		
		EventType eventTypeEntity = entityManager.getEventType(application, eventType);
		String[] properties = eventTypeEntity.getEscapedDataMinableProperties();	
		preparedStatement = connection.prepareStatement(buildSQLCommand(tableName, properties));
		preparedStatementCache.put(tableName, preparedStatement);
		
		return preparedStatement;
	}
	
	/**
	 * For table "e42" and properties {"a", "b"} this yields "select a, b from e42 where event_id =
	 * ?"; no comma is added after the last property.
	 */
	private String buildSQLCommand(String tableName, String[] properties) {
		String command = "select ";
		for (int i=0; i < properties.length; ++i) {
			command += properties[i];
			if (i < properties.length -1) {
				command += ", ";
			}
		}
		command += " from " + tableName + " where event_id = ?";
		return command;
	}
	
	public String getTableName(String application, String eventName) {
		return "e" + EventType.hashEventName(application, eventName);
	}
}
