package com.zalnoren.mbs.impl.services.http;

import java.util.Hashtable;
import java.util.Map;

/**
 * A Hashtable filled once by its constructor and read-only afterwards. It holds the request
 * parameters (String -> String[]), so a servlet cannot change them through the table.
 */
class ImmutableHashTable extends Hashtable {
	// No initializer: Hashtable(Map) calls put before this class's initializers would run.
	private boolean locked;

	ImmutableHashTable(Map map) {
		super(map);
		locked = true;
	}

	public synchronized Object put(Object key, Object value) {
		if (locked) {
			throw new UnsupportedOperationException("The table cannot be changed!");
		}
		return super.put(key, value);
	}

	public synchronized void putAll(Map map) {
		if (locked) {
			throw new UnsupportedOperationException("The table cannot be changed!");
		}
		super.putAll(map);
	}

	public synchronized Object remove(Object key) {
		throw new UnsupportedOperationException("The table cannot be changed!");
	}

	public synchronized void clear() {
		throw new UnsupportedOperationException("The table cannot be changed!");
	}
}
