/*
 * Stand-in for the maker's utility library: com.zalnoren.util.timer.TimerListener.
 */
package com.zalnoren.util.timer;

/**
 * Receives the notifications requested from a Timer.
 */
public interface TimerListener {

	/**
	 * Called once the requested delay has passed.
	 * @param event the event code given when the notification was requested
	 */
	public void timer(int event);
}
