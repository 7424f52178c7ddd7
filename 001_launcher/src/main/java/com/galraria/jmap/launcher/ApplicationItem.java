/*
 * Pairs a display name with a codebase URL: getUrl returns the codebase, and toString shows the
 * name, or the codebase when the name is null.
 */
package com.galraria.jmap.launcher;

public class ApplicationItem
{
	private final String name;
	private final String codebase;

	public ApplicationItem(String name, String codebase) {
		this.name = name;
		this.codebase = codebase;
	}

	public String getUrl() {
		return codebase;
	}

	@Override
	public String toString() {
		return name != null ? name : codebase;
	}
}
