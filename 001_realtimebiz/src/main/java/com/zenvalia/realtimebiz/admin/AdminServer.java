package com.zenvalia.realtimebiz.admin;

import com.zenvalia.kiron.rmi.RemoteObject;
import com.zenvalia.realtimebiz.admin.persistence.AdminPersistenceFactory;
import com.zenvalia.realtimebiz.admin.persistence.IAdminPersistenceManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Administration server
 */
public class AdminServer implements RemoteObject
{
	/**
	 * separator of node composing a property path 
	 */
	protected static final String PATH_SEPARATOR = ".";
	
	/**
	 * instance of the server
	 */
	private static AdminServer instance = new AdminServer();

	/**
	 * persistence manager for administration options
	 */
	private IAdminPersistenceManager persistenceManager;

	
	/**
	 * minimum support flag
	 */
	protected int minimumSupport;

	/**
	 * get an instance of the server ( singleton )
	 * @return an instance of the server ( singleton )
	 */
	public static AdminServer getInstance()
	{
		// The instance is built in the static initializer, so the persistence manager is chosen
		// from the DB type the first time this class is loaded.
		return instance;
	}

	/**
	 * Set server property. It saves the property immediately
	 * @param path the key of the property is formed by ".".join( (string)node_1, ... , (string)node_n) 
	 * @param value the value of the property
	 */
	public static boolean setSProperty( List path, String value )
	{
		return instance.setProperty( path, value );
	}
	
	/**
	 * Get a server property
	 * @param path the path to obtain the property
	 * @return the property, or null if not available
	 */
	public static String getSProperty( List path )
	{
		return instance.getProperty( path );
	}

	/**
	 * Get a server property
	 * @param path the path to obtain the property
	 * @return the property, or the given default if property not available
	 */
	public static String getSProperty( List path, String userDefault )
	{
		return instance.getProperty( path, userDefault );
	}

	/**
	 * Get the flags for this application
	 * @return a hashtable containing the flag values
	 */
	public static Hashtable getSApplicationFlags()
	{
		return instance.getApplicationFlags();
	}
	
	/**
	 * transform a path ( list of nodes ) into a single String key 
	 * @param path the list of nodes
	 * @return the key corresponding to the path
	 */
	public static String path2Key( List path )
	{
		// Example: ["a", "b", "c"] gives "a.b.c"; an empty list gives "". A node containing "."
		// collides with a deeper path, since ["a.b"] and ["a", "b"] give the same key.
		StringBuffer res = new StringBuffer();
		int i = -1;

		for ( int limit = path.size(); ++i < limit; )
		{
			// The separator is added only once the buffer holds text, so leading empty nodes add
			// none: ["", "b"] gives "b".
			if ( res.length() != 0 )
			{
				res.append( PATH_SEPARATOR );
			}
			res.append( path.get( i ));
		}

		return res.toString();
	}
	
	/**
	 * private constructor
	 */
	private AdminServer()
	{
		this.init();
	}
		
	/**
	 * initialization of the server
	 */
	public void init()
	{
		// Calling this again reads the DB type again and may switch to a different manager.
		persistenceManager = AdminPersistenceFactory.getPersistenceManager(); 
	}
	
	/**
	 * Set server property. It saves the property immediately
	 * @param path the key of the property is formed by ".".join( (string)node_1, ... , (string)node_n) 
	 * @param value the value of the property
	 */
	public boolean setProperty( List path, String value )
	{
		try
		{
			// Returns false only when an exception escapes the manager; a manager that logs and
			// swallows its own errors still yields true.
			persistenceManager.setProperty( path2Key( path ), value );
			return true;
		}
		catch( Exception e )
		{
			return false;
		}
	}

	/**
	 * Get a server property
	 * @param path the path to obtain the property
	 * @return the property, or null if not available
	 */
	public String getProperty( List path )
	{
		try
		{
			// Any exception becomes null, the same result as a missing key.
			return persistenceManager.getProperty( path2Key( path ));
		}
		catch( Exception e )
		{
			return null;
		}
	}


	/**
	 * Get a server property
	 * @param path the path to obtain the property
	 * @return the property, or the given default if property not available
	 */
	public String getProperty( List path, String userDefault )
	{
		String res = getProperty( path );
		
		// A missing key, a failed read and a stored null all give the default.
		if ( res == null )
			return userDefault;
		else 
			return res;		 
	}


	/**
	 * Get the flags for this application
	 * @return a hashtable containing the flag values
	 */
	public Hashtable getApplicationFlags()
	{
		// Values are Strings, except extAppTypes and creationAppTypes, which are String arrays.
		Hashtable res = new Hashtable();

		List aux = new ArrayList();
		
		aux.add( "applicationManagement" );
		res.put( "applicationManagement", this.getProperty( aux, "enabled" )); 
		aux.clear();

		aux.add( "applicationCreation" );
		res.put( "applicationCreation", this.getProperty( aux, "disabled" )); 
		aux.clear();
		
		aux.add( "extAppTypes" );
		// With nothing stored, "".split(",") yields a one-element array holding an empty string,
		// not an empty array.
		res.put( "extAppTypes", this.getProperty( aux, "" ).split( "," )); 
		aux.clear();
		
		aux.add( "applicationDeletion" );
		res.put( "applicationDeletion", this.getProperty( aux, "disabled" )); 
		aux.clear();

		aux.add( "creationAppTypes" );
		// The default splits into three entries: "Web", "Audit", "Standalone application".
		res.put( "creationAppTypes", this.getProperty( aux, "Web,Audit,Standalone application" ).split( "," ));  
		aux.clear();

		aux.add( "indicators" );
		res.put( "indicators", this.getProperty( aux, "disabled" ));  
		return res;
	}

}
