/*
 * Holds an application type's id, name and configuration Properties; the constructor replaces the
 * field's initial empty Properties with the one passed in, which may be null.
 */
package com.zenvalia.realtimebiz.commons.domain;

import java.util.Properties;

public class ApplicationType {
	private int id;
	private String typeName;
	private Properties properties = new Properties();

	
	public ApplicationType(int id, String typeName, Properties properties) {
		this.id = id;
		this.typeName = typeName;
		this.properties = properties;
	}

	public int getId() {
		return id;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String string) {
		typeName = string;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

}
