/*
 * Describes a user group: a fixed id, an editable name and description, and the list of its
 * associated applications.
 */
package com.zenvalia.realtimebiz.commons.domain;

import java.util.ArrayList;

public class UserGroup {
	private int id;
	private String name;
	private String description;
	private ArrayList associatedApplications;

	public UserGroup(int id, String name, String description, ArrayList associatedApplications) {
		this.id = id;
		this.name = name;
		this.description = description;
		// The list reference is stored as given and handed out by the getter, so changes made
		// through either side show in both.
		this.associatedApplications = associatedApplications;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList getAssociatedApplications() {
		return associatedApplications;
	}
}
