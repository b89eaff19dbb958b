/*
 * Stand-in for the maker's utility library: com.zalnoren.util.time.Time.
 */
package com.zalnoren.util.time;

/**
 * Clock of the library. The HTTP bundle uses the tick both for durations and as the session
 * access time that HttpSession reports, so it is the wall clock in milliseconds.
 */
public final class Time {

	private Time() {
	}

	public static long getTick() {
		return System.currentTimeMillis();
	}
}
