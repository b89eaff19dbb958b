/*
 * Stand-in for the timer service of the framework around the HTTP bundle: the implementation of
 * com.zalnoren.util.timer.Timer that StubsActivator registers and TimerRef uses.
 */
package com.zalnoren.util.stubs;

import java.util.Hashtable;
import java.util.TimerTask;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

/**
 * One java.util.Timer daemon thread runs all notifications. Each (listener, event) pair has at
 * most one pending notification: adding it again replaces it and removeListener cancels it.
 */
public class TimerImpl implements Timer {

	private java.util.Timer timer = new java.util.Timer("Timer Service", true);
	/** (listener, event) key -> pending Notification */
	private Hashtable pending = new Hashtable();
	private boolean closed;

	public void addNotifyListener(TimerListener listener, int priority, int type, long ms, int event) {
		if (listener == null) throw new NullPointerException("listener");
		Key key = new Key(listener, event);
		Notification n = new Notification(key);
		synchronized (pending) {
			if (closed) return;
			Notification old = (Notification) pending.put(key, n);
			if (old != null) old.cancel();
			timer.schedule(n, (ms < 0) ? 0 : ms);
		}
	}

	public void removeListener(TimerListener listener, int event) {
		if (listener == null) return;
		synchronized (pending) {
			Notification old = (Notification) pending.remove(new Key(listener, event));
			if (old != null) old.cancel();
		}
	}

	/**
	 * Drops all pending notifications and ends the timer thread.
	 */
	public void close() {
		synchronized (pending) {
			closed = true;
			pending.clear();
			timer.cancel();
		}
	}

	private final class Notification extends TimerTask {
		private final Key key;

		Notification(Key key) {
			this.key = key;
		}

		public void run() {
			synchronized (pending) {
				// replaced or removed meanwhile
				if (pending.get(key) != this) return;
				pending.remove(key);
			}
			try {
				key.listener.timer(key.event);
			} catch (Throwable t) {
				// a failing listener must not end the timer thread
				System.err.println("[Timer] Error in listener " + key.listener);
				t.printStackTrace();
			}
		}
	}

	/**
	 * Listener compared by identity, plus the event code.
	 */
	private static final class Key {
		final TimerListener listener;
		final int event;

		Key(TimerListener listener, int event) {
			this.listener = listener;
			this.event = event;
		}

		public boolean equals(Object o) {
			if (!(o instanceof Key)) return false;
			Key k = (Key) o;
			return k.listener == listener && k.event == event;
		}

		public int hashCode() {
			return System.identityHashCode(listener) * 31 + event;
		}
	}
}
