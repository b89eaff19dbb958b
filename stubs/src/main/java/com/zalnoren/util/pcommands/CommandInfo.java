/*
 * Stand-in for the maker's utility library: com.zalnoren.util.pcommands.CommandInfo.
 */
package com.zalnoren.util.pcommands;

/**
 * Help for one console command: its names (the first one and its aliases), a description, and
 * its parameters as pairs of parameter syntax and parameter description.
 */
public class CommandInfo {

	private String[] names;
	private String help;
	private String[] params;

	public CommandInfo(String[] names, String help, String[] params) {
		this.names = names;
		this.help = help;
		this.params = params;
	}

	public String[] getNames() {
		return names;
	}

	public String getHelp() {
		return help;
	}

	public String[] getParams() {
		return params;
	}
}
