/*
 * Stand-in for the maker's utility library: com.zalnoren.util.propertiesfile.NLS.
 * Only the message formatting the HTTP bundle calls is provided.
 */
package com.zalnoren.util.propertiesfile;

/**
 * Fills the placeholders {0}, {1}, ... of a pattern with the string values of the arguments.
 * A placeholder may occur more than once. A placeholder without a matching argument is left as
 * it is, and a null argument prints as "null". Unlike java.text.MessageFormat, single quotes are
 * ordinary characters.
 */
public final class NLS {

	private NLS() {
	}

	public static String fmt(String pattern, Object arg) {
		return fmt(pattern, new Object[] {arg});
	}

	public static String fmt(String pattern, Object arg1, Object arg2) {
		return fmt(pattern, new Object[] {arg1, arg2});
	}

	public static String fmt(String pattern, Object arg1, Object arg2, Object arg3) {
		return fmt(pattern, new Object[] {arg1, arg2, arg3});
	}

	public static String fmt(String pattern, Object arg1, Object arg2, Object arg3, Object arg4) {
		return fmt(pattern, new Object[] {arg1, arg2, arg3, arg4});
	}

	public static String fmt(String pattern, Object[] args) {
		if (pattern == null) return null;
		int len = pattern.length();
		StringBuffer sb = new StringBuffer(len + 32);
		int i = 0;
		while (i < len) {
			char c = pattern.charAt(i);
			if (c == '{') {
				int j = i + 1;
				int n = 0;
				while (j < len && pattern.charAt(j) >= '0' && pattern.charAt(j) <= '9' && j - i < 8) {
					n = n * 10 + (pattern.charAt(j) - '0');
					j++;
				}
				if (j > i + 1 && j < len && pattern.charAt(j) == '}' && args != null && n < args.length) {
					sb.append(String.valueOf(args[n]));
					i = j + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
}
