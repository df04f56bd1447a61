/*
 * Carries an application's name, group flag, type name and type properties in a form the RMI layer
 * can serialize, built from a name and flag alone or from a full Application.
 */
package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.kiron.rmi.Serializable;

import java.util.Properties;

public class ApplicationDTO implements Serializable{
	private String name;
	private String applicationType;
	private Properties properties;
	private boolean group;		

	
	public ApplicationDTO(String name, boolean group){
		this.name = name;
		this.group = group;
	}

	public ApplicationDTO(Application application){
		this.name = application.getName();
		// The Application must already have its ApplicationType set, or this throws
		// NullPointerException; the Properties object is shared with that type, not copied.
		this.applicationType = application.getApplicationType().getTypeName();
		this.properties = application.getApplicationType().getProperties();			
		this.group = application.isGroup();
	}

	
	public String getName() {
		return name;
	}

	public void setName(String string) {
		name = string;
	}
	
	public boolean isGroup() {
		return this.group;
	}

	public void setGroup(boolean b) {
		this.group = b;
	}


	public String getApplicationType() {
		return applicationType;
	}


	public void setApplicationType(String string) {
		applicationType = string;
	}


	public Properties getProperties() {
		return properties;
	}


	public void setProperties(Properties properties) {
		this.properties = properties;
	}

}
