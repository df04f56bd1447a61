/*
 * Stores administration properties as key/value rows in table TBRTB_PROPERTIES over JDBC, shared
 * by the Oracle, MySQL and MSSQL singletons, which add no SQL of their own. Each call takes its
 * own connection from ConnectorFactory and releases it with RtbUtils.jdbcClose in a finally block.
 * SQL errors are logged and swallowed, so a failed read returns null like a missing key, and a
 * failed write returns normally.
 */
package com.zenvalia.realtimebiz.admin.persistence.sql;

import com.zenvalia.logging.VLogger;
import com.zenvalia.realtimebiz.RtbUtils;
import com.zenvalia.realtimebiz.admin.persistence.IAdminPersistenceManager;
import com.zenvalia.realtimebiz.commons.domain.persistence.sql.factory.ConnectorFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * SQL implementation for administration persistence manager
 */
public abstract class SQLAdminPersistenceManager implements IAdminPersistenceManager
{
	/**
	 * logger for this class
	 */
	protected static final VLogger logger = VLogger.getVLogger( SQLAdminPersistenceManager.class );
	
	/* (non-Javadoc)
	 * @see com.zenvalia.realtimebiz.admin.persistence.IAdminPersistenceManager#getProperty(java.lang.String)
	 */
	public String getProperty( String path )
	{
		Connection connection = null;
		PreparedStatement statement = null;
		
		try
		{
			connection = ConnectorFactory.getConnection();
			statement = connection.prepareStatement( "SELECT propvalue FROM TBRTB_PROPERTIES WHERE propkey = ?" );
			statement.setString( 1, path );
			ResultSet rs = statement.executeQuery();			
         // No row means the key is unset, so null is returned; if several rows share a key, only
         // the first is read.
         if(!rs.next()) return null;
         String res = rs.getString( "propvalue" );
         rs.close();
			return res;
		}
		catch ( SQLException sqe )
		{
			logger.error( new StringBuffer( "Get property: " ).append( path ).toString(), sqe );
		}
		finally
		{
			RtbUtils.jdbcClose(connection, statement);
		}
		
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zenvalia.realtimebiz.admin.persistence.IAdminPersistenceManager#setProperty(java.lang.String, java.lang.String)
	 */
	public void setProperty( String path, String value )
	{
		Connection connection = null;
		PreparedStatement statement = null;
		
		try
		{
			connection = ConnectorFactory.getConnection();
         // This lookup opens and closes a second connection of its own; a failed lookup also
         // returns null, which selects the INSERT branch.
         if(this.getProperty( path ) == null )
         {
			   statement = connection.prepareStatement( "INSERT INTO TBRTB_PROPERTIES (propkey, propvalue) VALUES (?,?)" );
            statement.setString( 1, path );
            statement.setString( 2, value );
         }
         else
         { 
            // Every row with this key is rewritten; propkey is set to its own value, so only
            // propvalue actually changes.
            statement = connection.prepareStatement( "UPDATE TBRTB_PROPERTIES SET propkey = ?, propvalue = ? WHERE propkey = ?" );
            statement.setString( 1, path );
            statement.setString( 2, value );
            statement.setString( 3, path );
         }
			statement.execute();
		}
		catch ( SQLException sqe )
		{
			// No exception reaches the caller, so AdminServer.setProperty still reports true after
			// a failed write.
			logger.error( new StringBuffer( "Setting property: " ).append( path ).append( ":" ).append( value ).toString(), sqe );
		}
		finally
		{
			RtbUtils.jdbcClose(connection, statement);	}		
	}
}
