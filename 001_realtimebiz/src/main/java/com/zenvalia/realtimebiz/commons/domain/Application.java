/*
 * Holds one application's record (ids, name, description, auth and group flags) plus related
 * objects (type, users, sessions, company, groups, segments) that stay null until their setters
 * are called. Two instances are equal when their ids match, and hashCode returns the id to stay
 * consistent with that. Static helpers build and parse names of the form "All <type>
 * applications", so createAllApplicationsType and getApplicationTypeFromAllApplicationsName undo
 * each other for a type with no leading or trailing spaces.
 */
package com.zenvalia.realtimebiz.commons.domain;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Application {

	private int id;
	private int companyId;
	private int applicationTypeId;
	private String name;
	private String description;
	private boolean auth;
	private boolean group;
	// Relations
	private ApplicationType applicationType;
	private ArrayList users;
	private ArrayList userSessions;
	private Company company;
	private Hashtable groups;
	private Hashtable segments;
	

	public Application(int id, int companyId, int applicationTypeId, String name, String description, boolean auth) {
		this.id = id;
		this.companyId = companyId;
		this.applicationTypeId = applicationTypeId;
		this.name = name;
		this.description = description;
		this.auth = auth;
		// This constructor always starts with group set to false.
		this.group = false; 
	}

	public Application(int id, int companyId, int applicationTypeId, String name, String description, boolean auth, boolean group) {
		this.id = id;
		this.companyId = companyId;
		this.applicationTypeId = applicationTypeId;
		this.name = name;
		this.description = description;
		this.auth = auth;
		this.group = group; 
	}
	
	
	public int getId() {
		return id;
	}

	public int getCompanyId() {
		return companyId;
	}

	public int getApplicationTypeId() {
		return applicationTypeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String string) {
		name = string;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String string) {
		description = string;
	}

	public boolean isAuth() {
		return auth;
	}

	public void setAuth(boolean b) {
		auth = b;
	}

	public boolean isGroup() {
		return this.group;
	}

	public void setGroup(boolean b) {
		this.group = b;
	}
	
	public ApplicationType getApplicationType() {
		return applicationType;
	}

	public void setApplicationType(ApplicationType type) {
		applicationType = type;
	}

	public ArrayList getUsers() {
		return users;
	}

	public void setUsers(ArrayList list) {
		users = list;
	}

	
	public ArrayList getUserSessions() {
		return userSessions;
	}

	public void setUserSessions(ArrayList list) {
		userSessions = list;
	}

	public Company getCompany() {
		return company;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	public Hashtable getGroups() {
		return groups;
	}

	public void setGroups(Hashtable hashMap) {
		groups = hashMap;
	}

	public Hashtable getSegments() {
		return segments;
	}

	public void setSegments(Hashtable hashMap) {
		segments = hashMap;
	}

	/**
	 * Compares only ids, so two objects with different names but the same id are equal.
	 */
	public boolean equals(Object object) {
			if (!(object instanceof Application)) {
				return false;
			}
			Application app = (Application)object;
			return (app.id == id);
	}

	public int hashCode() {
			return id;
	}
	
	public static boolean isAllApplications(String applicationName){
		// The whole name must start with "All" and end with "applications", with anything or
		// nothing between, so "Allapplications" also matches; a null name throws
		// NullPointerException.
		return applicationName.matches("All(.)*applications");
	}
	
	public static String getApplicationTypeFromAllApplicationsName(String allApplicationName){
		// Any name not of the all-applications form gives null.
		if(!isAllApplications(allApplicationName)){
			return null;
		}
		Pattern pattern = Pattern.compile("All((.)*)applications");
		Matcher matcher = pattern.matcher(allApplicationName);
		String result = null;
		if(matcher.find()) {
			// Group 1 is the text between "All" and "applications", trimmed: "All web
			// applications" gives "web", and "Allapplications" gives an empty string.
			result = matcher.group(1).trim();
		}
		return result;
	}
	
	public static String createAllApplicationsType(String applicationType){
		StringBuffer allName = new StringBuffer();
		allName.append("All ");
		allName.append(applicationType);
		allName.append(" applications");
		return allName.toString();
	}

}
