/*
 * Stand-in for the maker's CommandInfo, which cannot be had here: a command's names, description
 * and its parameters as (parameter, description) pairs.
 */
package com.zalnoren.util.pcommands;

public class CommandInfo {

	private final String[] names;
	private final String description;
	private final String[] params;

	public CommandInfo(String[] names, String description, String[] params) {
		this.names = names;
		this.description = description;
		this.params = params;
	}

	public String[] getNames() {
		return names;
	}

	public String getDescription() {
		return description;
	}

	public String[] getParams() {
		return params;
	}
}
