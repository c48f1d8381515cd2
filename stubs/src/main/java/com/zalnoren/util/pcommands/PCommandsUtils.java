/*
 * Stand-in for the maker's console table helpers, which cannot be had here.
 */
package com.zalnoren.util.pcommands;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Enumeration;

public class PCommandsUtils {

	/** The console line width that fillColumn wraps at. */
	static final int LINE = 100;

	/**
	 * Pads text of the given length to the column width; text that reached the width gets one
	 * space. Returns how far the text ran past the column, 0 when it fitted.
	 */
	public static int printSpaces(PrintStream out, int width, int used) {
		if (used < width) {
			printChars(out, ' ', width - used, false);
			return 0;
		}
		out.print(' ');
		return used - width + 1;
	}

	/**
	 * Prints text from the column at indent (the first line already offset characters further),
	 * wrapping the rest under that column, and ends the line.
	 */
	public static void fillColumn(PrintStream out, int indent, String text, int offset) {
		int room = Math.max(LINE - indent - offset, 10);
		while (text.length() > room) {
			out.println(text.substring(0, room));
			text = text.substring(room);
			printChars(out, ' ', indent, false);
			room = Math.max(LINE - indent, 10);
		}
		out.println(text);
	}

	public static void printChars(PrintStream out, char ch, int count, boolean newLine) {
		for (int i = 0; i < count; i++) {
			out.print(ch);
		}
		if (newLine) {
			out.println();
		}
	}

	/** The keys' text, sorted ascending or descending, optionally ignoring case. */
	public static String[] sort(Enumeration keys, int size, boolean ascending, boolean ignoreCase) {
		String[] result = new String[size];
		int n = 0;
		while (keys.hasMoreElements() && n < size) {
			result[n++] = String.valueOf(keys.nextElement());
		}
		if (n < size) {
			result = Arrays.copyOf(result, n);
		}
		Arrays.sort(result, ignoreCase ? String.CASE_INSENSITIVE_ORDER : null);
		if (!ascending) {
			for (int i = 0, j = result.length - 1; i < j; i++, j--) {
				String t = result[i];
				result[i] = result[j];
				result[j] = t;
			}
		}
		return result;
	}
}
