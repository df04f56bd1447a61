/*
 * Holds a perspective's kind, name and colour, fixed at construction; only the name has a getter.
 */
package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.kiron.rmi.Serializable;

public class Perspective implements Serializable {
	private String kind;
	private String name;
	private int colour;

	public Perspective(String kind, String name, int colour) {
		this.kind = kind;
		this.name = name;
		this.colour = colour;
	}

	public String getName() {
		return name;
	}
}
