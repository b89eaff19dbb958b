/*
 * Stand-in for the maker's utility library: com.zalnoren.util.pcommands.PluggableCommands, a
 * group of console commands offered as a service (run by the console of
 * com.zalnoren.util.stubs.StubsActivator). The registration's "group" property names the group.
 */
package com.zalnoren.util.pcommands;

import java.io.PrintStream;

public interface PluggableCommands {

	/**
	 * The commands of the group, for help.
	 */
	public CommandInfo[] getCommandsInfo();

	/**
	 * The name typed before a command, e.g. "http" in "http ls -b".
	 */
	public String getGroupName();

	/**
	 * Runs command with its parameters (never null, possibly empty), printing to writer.
	 */
	public void executeCommand(String command, String[] params, PrintStream writer);

	/**
	 * One line describing the group.
	 */
	public String getGroupHelpMessage();
}
