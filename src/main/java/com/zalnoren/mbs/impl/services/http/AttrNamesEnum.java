package com.zalnoren.mbs.impl.services.http;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates attribute names. A null enumeration, given when no attribute was ever set, is
 * treated as empty.
 */
class AttrNamesEnum implements Enumeration {
	private Enumeration names;

	AttrNamesEnum(Enumeration names) {
		this.names = names;
	}

	public boolean hasMoreElements() {
		return names != null && names.hasMoreElements();
	}

	public Object nextElement() {
		if (names == null) {
			throw new NoSuchElementException();
		}
		return names.nextElement();
	}
}
