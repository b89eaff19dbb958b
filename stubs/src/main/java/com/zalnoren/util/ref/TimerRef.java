/*
 * Stand-in for the maker's utility library: com.zalnoren.util.ref.TimerRef, static access to
 * the timer service.
 */
package com.zalnoren.util.ref;

import com.zalnoren.util.stubs.StubsActivator;
import com.zalnoren.util.stubs.TimerImpl;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

/**
 * Uses the timer that the stubs bundle registers, or a timer of its own while that one is not
 * running.
 */
public final class TimerRef {

	private static TimerImpl own;

	private TimerRef() {
	}

	/**
	 * Calls listener.timer(event) once after ms milliseconds.
	 */
	public static void notifyAfter(TimerListener listener, long ms, int event) {
		Timer t = StubsActivator.getTimer();
		if (t == null) {
			synchronized (TimerRef.class) {
				if (own == null) own = new TimerImpl();
				t = own;
			}
		}
		t.addNotifyListener(listener, Thread.NORM_PRIORITY, 0, ms, event);
	}

	public static void removeListener(TimerListener listener, int event) {
		Timer t = StubsActivator.getTimer();
		if (t != null) t.removeListener(listener, event);
		synchronized (TimerRef.class) {
			if (own != null) own.removeListener(listener, event);
		}
	}
}
