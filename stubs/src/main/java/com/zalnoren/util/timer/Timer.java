/*
 * Stand-in for the maker's utility library: com.zalnoren.util.timer.Timer, the timer service
 * of the framework around the bundle (registered by com.zalnoren.util.stubs.StubsActivator).
 */
package com.zalnoren.util.timer;

/**
 * One-shot notifications. A listener is notified once per request; asking again for the same
 * listener and event replaces the pending request.
 */
public interface Timer {

	/**
	 * Calls listener.timer(event) once, ms milliseconds from now, on the timer's own thread.
	 * @param priority the priority of the notifying thread (hint only)
	 * @param type the notification type (0: once)
	 */
	public void addNotifyListener(TimerListener listener, int priority, int type, long ms, int event);

	/**
	 * Cancels the pending notification of listener for event, if any.
	 */
	public void removeListener(TimerListener listener, int event);
}
