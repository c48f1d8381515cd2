/*
 * Stand-in for the maker's NLS message helper, which cannot be had here.
 */
package com.zalnoren.util.propertiesfile;

public class NLS {

	/** Replaces {0}, {1}... with the arguments; plain substitution, apostrophes stay as they are. */
	public static String fmt(String pattern, Object... args) {
		String result = pattern;
		for (int i = 0; args != null && i < args.length; i++) {
			result = result.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return result;
	}
}
