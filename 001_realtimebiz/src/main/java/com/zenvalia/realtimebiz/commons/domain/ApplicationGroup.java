/*
 * Holds an application group's id and name; only the name is readable.
 */
package com.zenvalia.realtimebiz.commons.domain;

public class ApplicationGroup {
	private int id;
	private String name;

	public ApplicationGroup(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
