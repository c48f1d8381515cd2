/*
 * Stand-in for the maker's console command group interface, which cannot be had here.
 */
package com.zalnoren.util.pcommands;

import java.io.PrintStream;

public interface PluggableCommands {

	CommandInfo[] getCommandsInfo();

	String getGroupName();

	void executeCommand(String command, String[] parameters, PrintStream out);

	String getGroupHelpMessage();
}
