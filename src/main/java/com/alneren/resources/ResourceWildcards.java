/*
 * Two ways to handle a wildcard path that matches several files; toString shows the description
 * text to users.
 */
package com.alneren.resources;

import java.util.Locale;

public enum ResourceWildcards {
	NEWEST("Use the newest one"),
	ALL("Combine all of them");
	
	private final String description;
	
	ResourceWildcards(String description) {
		this.description = description;
	}
	
	@Override
	public String toString() {
		return description;
	}
	
	/**
	 * A null name gives NEWEST; otherwise the name is upper-cased, so "all" gives ALL, and an
	 * unknown name throws IllegalArgumentException.
	 */
	public static ResourceWildcards fromName(String name) {
		return (name == null) ? NEWEST : Enum.valueOf(ResourceWildcards.class, name.toUpperCase(Locale.ROOT));
	}
}
