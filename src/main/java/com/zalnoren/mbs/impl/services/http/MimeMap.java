package com.zalnoren.mbs.impl.services.http;

import java.util.Hashtable;

/**
 * Maps file extensions to content types. Extensions are kept in lower case without the dot, so
 * "TXT", "txt" and ".txt" are the same entry.
 */
class MimeMap {
	private Hashtable types;

	MimeMap(int size) {
		types = new Hashtable(size);
	}

	void addContentType(String ext, String type) {
		if (ext == null || type == null) {
			return;
		}
		if (ext.startsWith(".")) {
			ext = ext.substring(1);
		}
		types.put(ext.toLowerCase(), type);
	}

	void clear() {
		types.clear();
	}

	/**
	 * The extension is what follows the last '.' of the last path segment: "/a/b.TXT" gives
	 * "txt", while "/a.b/c" has none.
	 * @return the content type, or null when the name has no known extension.
	 */
	String getContentTypeFor(String name) {
		if (name == null) {
			return null;
		}
		int dot = name.lastIndexOf('.');
		if (dot == -1 || dot < name.lastIndexOf('/') || dot < name.lastIndexOf('\\')) {
			return null;
		}
		return (String) types.get(name.substring(dot + 1).toLowerCase());
	}
}
