/*
 * Stand-in for the maker's utility library: com.zalnoren.util.text.DateFormat, HTTP dates.
 */
package com.zalnoren.util.text;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates as RFC 1123 ("Sun, 06 Nov 1994 08:49:37 GMT") and parses the three forms HTTP/1.1
 * accepts: RFC 1123, RFC 850 ("Sunday, 06-Nov-94 08:49:37 GMT") and asctime ("Sun Nov  6
 * 08:49:37 1994").
 */
public final class DateFormat {

	private static final SimpleDateFormat RFC1123 = create("EEE, dd MMM yyyy HH:mm:ss 'GMT'");
	private static final SimpleDateFormat[] PARSERS = new SimpleDateFormat[] {
		RFC1123,
		create("EEEE, dd-MMM-yy HH:mm:ss 'GMT'"),
		create("EEE MMM d HH:mm:ss yyyy"),
	};

	private DateFormat() {
	}

	private static SimpleDateFormat create(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		f.setLenient(false);
		return f;
	}

	public static String format(long time) {
		synchronized (PARSERS) {
			return RFC1123.format(new Date(time));
		}
	}

	/**
	 * Returns the milliseconds of an HTTP date. Anything after a ';' (as in the old
	 * "...GMT; length=123" form) is ignored.
	 * @throws IllegalArgumentException if the text is no HTTP date
	 */
	public static long parse(String text) {
		if (text == null) throw new IllegalArgumentException("null date");
		String s = text;
		int i = s.indexOf(';');
		if (i > -1) s = s.substring(0, i);
		s = s.trim();
		// asctime pads one-digit days with a second space
		StringBuffer sb = new StringBuffer(s.length());
		for (i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != ' ' || sb.length() == 0 || sb.charAt(sb.length() - 1) != ' ') sb.append(c);
		}
		s = sb.toString();
		synchronized (PARSERS) {
			for (i = 0; i < PARSERS.length; i++) {
				ParsePosition pos = new ParsePosition(0);
				Date d = PARSERS[i].parse(s, pos);
				if (d != null && pos.getIndex() == s.length()) return d.getTime();
			}
		}
		throw new IllegalArgumentException("Not an HTTP date: " + text);
	}
}
