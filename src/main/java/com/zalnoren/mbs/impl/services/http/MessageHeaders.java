package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.text.DateFormat;

import java.util.Hashtable;

/**
 * The headers of a request or a response: lower-case header name -> String value. A header
 * given more than once keeps one entry whose values are joined with ", ", so "Accept: a" and
 * "Accept: b" give "accept" -> "a, b".
 * <p>
 * The boolean parameter of addHeader, putHeader, putIntHeader and putDateHeader is
 * <b>toLowerCase</b>: true turns the name into lower case before storing it, which is what
 * names coming from an application (HttpServletResponse.setHeader and the like) need; false
 * stores the name as given, for callers that pass a lower-case literal such as "content-type".
 * Lookups through getHeader, getIntHeader and getDateHeader always lower-case the name, while
 * the plain Hashtable get/containsKey/remove take it as given.
 * <p>
 * In ignore mode (RequestDispatcherImpl.include, through Response.setIgnoreMode) every change
 * made through put, remove, addHeader, putHeader, putIntHeader and putDateHeader is silently
 * dropped, so an included servlet cannot alter the headers. Instances come from headersPool and
 * go back through release().
 */
public class MessageHeaders extends Hashtable {
	static ObjectPool headersPool = new ObjectPool(MessageHeaders.class, 4, 2, 0);

	private boolean ignoreMode = false;

	public MessageHeaders() {
		super(10);
	}

	/**
	 * Adds a header parsed from a request. The name is lower-cased and trimmed. A null value
	 * counts as empty. The bytes are copied, so both buffers may be reused afterwards.
	 */
	void addHeader(Buffer name, Buffer value) {
		String n = name.getString().trim().toLowerCase();
		if (n.length() == 0) {
			return;
		}
		addHeader(n, (value == null) ? "" : value.getString().trim(), false);
	}

	/**
	 * Adds a value to a header, joining it to an existing value with ", ". A null value is
	 * ignored.
	 * @param toLowerCase true to lower-case the name first.
	 */
	void addHeader(String name, String value, boolean toLowerCase) {
		if (ignoreMode || name == null || value == null) {
			return;
		}
		if (toLowerCase) {
			name = name.toLowerCase();
		}
		synchronized (this) {
			String old = (String) get(name);
			super.put(name, (old == null) ? value : old + ", " + value);
		}
	}

	/**
	 * Sets a header, replacing any value it had. A null value removes the header.
	 * @param toLowerCase true to lower-case the name first.
	 */
	void putHeader(String name, String value, boolean toLowerCase) {
		if (ignoreMode || name == null) {
			return;
		}
		if (toLowerCase) {
			name = name.toLowerCase();
		}
		if (value == null) {
			super.remove(name);
		} else {
			super.put(name, value);
		}
	}

	/**
	 * Sets a header to the decimal form of an int.
	 * @param toLowerCase true to lower-case the name first.
	 */
	void putIntHeader(String name, int value, boolean toLowerCase) {
		putHeader(name, Integer.toString(value), toLowerCase);
	}

	/**
	 * Sets a header to the current time as an HTTP date.
	 * @param toLowerCase true to lower-case the name first.
	 */
	void putDateHeader(String name, boolean toLowerCase) {
		putDateHeader(name, System.currentTimeMillis(), toLowerCase);
	}

	/**
	 * Sets a header to the given time (milliseconds since the epoch) as an HTTP date.
	 * @param toLowerCase true to lower-case the name first.
	 */
	void putDateHeader(String name, long date, boolean toLowerCase) {
		putHeader(name, DateFormat.format(date), toLowerCase);
	}

	/**
	 * @return the value, or null when the header is absent.
	 */
	String getHeader(String name) {
		return (name == null) ? null : (String) get(name.toLowerCase());
	}

	/**
	 * As HttpServletRequest.getIntHeader: -1 when the header is absent.
	 * @throws NumberFormatException when the value is not an int.
	 */
	int getIntHeader(String name) {
		String value = getHeader(name);
		return (value == null) ? -1 : Integer.parseInt(value.trim());
	}

	/**
	 * The name is taken as given (lower case).
	 * @return the int value, or -1 when the header is absent or not an int.
	 */
	int getIntHeaderInternal(String name) {
		String value = (String) get(name);
		if (value == null) {
			return -1;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}

	/**
	 * As HttpServletRequest.getDateHeader: -1 when the header is absent.
	 * @return the date in milliseconds since the epoch.
	 * @throws IllegalArgumentException when the value is not a date.
	 */
	long getDateHeader(String name) {
		String value = getHeader(name);
		if (value == null) {
			return -1L;
		}
		try {
			return DateFormat.parse(value.trim());
		} catch (Exception e) {
			throw new IllegalArgumentException("Header " + name + " is not a date: " + value);
		}
	}

	/**
	 * While on, changes to the headers are dropped. clear() is not affected.
	 */
	void setIgnoreMode(boolean mode) {
		ignoreMode = mode;
	}

	public synchronized Object put(Object key, Object value) {
		if (ignoreMode) {
			return null;
		}
		return super.put(key, value);
	}

	public synchronized Object remove(Object key) {
		if (ignoreMode) {
			return null;
		}
		return super.remove(key);
	}

	/**
	 * Empties the headers, turns ignore mode off and returns the instance to headersPool. It
	 * must not be used afterwards.
	 */
	void release() {
		ignoreMode = false;
		clear();
		headersPool.releaseObject(this);
	}
}
