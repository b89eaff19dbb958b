package com.zalnoren.mbs.impl.services.http;

/**
 * The content types that are gzipped for clients accepting it. A pattern is a type such as
 * "text/html", a wildcard such as "text/*", or "*" for every type. Patterns are compared
 * ignoring case.
 */
class GZIPMap {
	private static String[] include = new String[0];
	private static String[] exclude = new String[0];

	/**
	 * Replaces both lists. A null list is empty, so a null include list turns compression off.
	 */
	static void setTypes(String[] includeTypes, String[] excludeTypes) {
		String[] inc = copy(includeTypes);
		String[] exc = copy(excludeTypes);
		// Both arrays are built before either is installed, and each is installed whole.
		synchronized (GZIPMap.class) {
			include = inc;
			exclude = exc;
		}
	}

	/**
	 * Parameters after ';' are ignored: "text/html; charset=utf-8" is "text/html". An excluded
	 * type is never included, whatever the include list says.
	 * @return true when the type matches an include pattern and no exclude pattern.
	 */
	static boolean isIncluded(String contentType) {
		if (contentType == null) {
			return false;
		}
		contentType = Utils.getMediaType(contentType).trim().toLowerCase();
		if (contentType.length() == 0) {
			return false;
		}
		String[] inc;
		String[] exc;
		synchronized (GZIPMap.class) {
			inc = include;
			exc = exclude;
		}
		return !matches(exc, contentType) && matches(inc, contentType);
	}

	private static boolean matches(String[] patterns, String type) {
		for (int i = 0; i < patterns.length; i++) {
			String p = patterns[i];
			// "*" and "*/*" match every type.
			if (p.equals("*") || p.equals("*/*") || p.equals(type)) {
				return true;
			}
			// "text/*" matches every type starting with "text/".
			if (p.endsWith("/*") && type.startsWith(p.substring(0, p.length() - 1))) {
				return true;
			}
		}
		return false;
	}

	private static String[] copy(String[] types) {
		if (types == null) {
			return new String[0];
		}
		int n = 0;
		String[] tmp = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			if (types[i] != null && types[i].trim().length() > 0) {
				tmp[n++] = types[i].trim().toLowerCase();
			}
		}
		String[] res = new String[n];
		System.arraycopy(tmp, 0, res, 0, n);
		return res;
	}
}
