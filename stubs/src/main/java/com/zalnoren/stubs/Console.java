/*
 * Stand-in for the maker's console: reads standard input, one command a line,
 * "<group> <command> [args]", and runs it on the PluggableCommands service of that group.
 * "help" lists the groups, "help <group>" its commands, "exit" stops the framework.
 */
package com.zalnoren.stubs;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

class Console implements Runnable {

	private final BundleContext bc;
	private final InputStream in;
	private final PrintStream out;

	Console(BundleContext bc, InputStream in, PrintStream out) {
		this.bc = bc;
		this.in = in;
		this.out = out;
	}

	public void run() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null) {
				if (!execute(split(line))) {
					return;
				}
			}
		} catch (IOException e) {
			out.println("Console closed: " + e);
		} catch (IllegalStateException e) {
			// the framework is stopping
		}
	}

	/** Runs one command line; false after "exit". */
	boolean execute(List<String> words) {
		if (words.isEmpty()) {
			return true;
		}
		String first = words.get(0);
		if (first.equals("exit")) {
			try {
				bc.getBundle(0).stop();
			} catch (BundleException e) {
				out.println("Could not stop the framework: " + e);
			}
			return false;
		}
		if (first.equals("help")) {
			if (words.size() == 1) {
				out.println("exit - stops the framework");
				for (ServiceReference ref : groups()) {
					PluggableCommands pc = (PluggableCommands) bc.getService(ref);
					if (pc != null) {
						out.println(pc.getGroupName() + " - " + pc.getGroupHelpMessage());
						bc.ungetService(ref);
					}
				}
			} else {
				withGroup(words.get(1), null, null);
			}
			return true;
		}
		if (words.size() < 2) {
			withGroup(first, null, null);
		} else {
			withGroup(first, words.get(1), words.subList(2, words.size()).toArray(new String[0]));
		}
		return true;
	}

	/** Runs the command on the group, or prints the group's help when command is null. */
	private void withGroup(String group, String command, String[] args) {
		for (ServiceReference ref : groups()) {
			PluggableCommands pc = (PluggableCommands) bc.getService(ref);
			if (pc == null) {
				continue;
			}
			try {
				if (!group.equals(pc.getGroupName())) {
					continue;
				}
				if (command == null) {
					printHelp(pc);
				} else {
					pc.executeCommand(command, args, out);
				}
				return;
			} finally {
				bc.ungetService(ref);
			}
		}
		out.println("No such command group: " + group);
	}

	private void printHelp(PluggableCommands pc) {
		out.println(pc.getGroupName() + " - " + pc.getGroupHelpMessage());
		CommandInfo[] infos = pc.getCommandsInfo();
		for (int i = 0; infos != null && i < infos.length; i++) {
			out.println();
			out.println("  " + String.join(", ", infos[i].getNames()) + " - " + infos[i].getDescription());
			String[] params = infos[i].getParams();
			for (int j = 0; params != null && j + 1 < params.length; j += 2) {
				out.println("      " + params[j] + "  " + params[j + 1]);
			}
		}
	}

	private List<ServiceReference> groups() {
		try {
			ServiceReference[] refs = bc.getServiceReferences(PluggableCommands.class.getName(), null);
			return refs == null ? new ArrayList<ServiceReference>() : Arrays.asList(refs);
		} catch (InvalidSyntaxException e) {
			return new ArrayList<ServiceReference>();
		}
	}

	/** Splits at white space; double quotes keep an argument with spaces whole. */
	static List<String> split(String line) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = null;
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				quoted = !quoted;
				if (word == null) {
					word = new StringBuilder();
				}
			} else if (Character.isWhitespace(c) && !quoted) {
				if (word != null) {
					words.add(word.toString());
					word = null;
				}
			} else {
				if (word == null) {
					word = new StringBuilder();
				}
				word.append(c);
			}
		}
		if (word != null) {
			words.add(word.toString());
		}
		return words;
	}
}
