/*
 * Stand-in for the maker's utility library: com.zalnoren.util.pcommands.PCommandsUtils.
 */
package com.zalnoren.util.pcommands;

import java.io.PrintStream;

/**
 * Helpers for printing console tables.
 */
public final class PCommandsUtils {

	private PCommandsUtils() {
	}

	/**
	 * Pads a column: after used characters have been printed in a column width characters
	 * wide, prints the spaces up to its end, and one space when the text filled or overran it.
	 */
	public static void printSpaces(PrintStream writer, int width, int used) {
		int n = width - used;
		if (n < 1) n = 1;
		for (int i = 0; i < n; i++) {
			writer.print(' ');
		}
	}
}
