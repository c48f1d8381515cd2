/*
 * Stand-in for the maker's Log, which cannot be had here: writes to the console. Errors and
 * warnings are always written; info and debug only when print-on-console is set.
 */
package com.zalnoren.util.ref;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;

public class Log {

	private final String name;
	private boolean printOnConsole;

	public Log(BundleContext bc, boolean printOnConsole) {
		this.name = (bc != null) ? bc.getBundle().getSymbolicName() : "log";
		this.printOnConsole = printOnConsole;
	}

	public void setPrintOnConsole(boolean printOnConsole) {
		this.printOnConsole = printOnConsole;
	}

	public void error(String message, Throwable t) {
		write("ERROR", message, t, System.err);
	}

	public void warning(String message, Throwable t) {
		write("WARNING", message, t, System.err);
	}

	public void info(String message) {
		if (printOnConsole) {
			write("INFO", message, null, System.out);
		}
	}

	public void debug(String message, Throwable t) {
		if (printOnConsole) {
			write("DEBUG", message, t, System.out);
		}
	}

	public void close() {
	}

	private void write(String level, String message, Throwable t, PrintStream out) {
		out.println("[" + level + "] " + name + ": " + message);
		if (t != null) {
			t.printStackTrace(out);
		}
	}
}
