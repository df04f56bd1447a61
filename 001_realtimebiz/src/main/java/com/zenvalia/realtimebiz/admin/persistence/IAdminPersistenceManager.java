package com.zenvalia.realtimebiz.admin.persistence;

/**
 * Persistence manager for administration properties
 */
public interface IAdminPersistenceManager
{
	/**
	 * Save a property.
	 * @param path the path of the property to be saved
	 * @param value the value of the property
	 */
	public void setProperty( String path, String value );
	
	/**
	 * Get a property.
	 * @param path the path of the property
	 * 
	 * @return value the associated value < null if there is not value >
	 */
	public String getProperty( String path );
}
