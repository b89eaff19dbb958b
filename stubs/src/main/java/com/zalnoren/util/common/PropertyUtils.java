/*
 * Stand-in for the maker's utility library: com.zalnoren.util.common.PropertyUtils.
 */
package com.zalnoren.util.common;

import java.util.Properties;

import org.osgi.framework.BundleContext;

/**
 * Reads settings from the framework properties, falling back to the system properties.
 * BundleContext.getProperty sees the framework's configuration properties (and, in Felix and
 * Equinox, the system properties too); a null or stopped context falls back to
 * System.getProperty.
 */
public final class PropertyUtils {

	private PropertyUtils() {
	}

	/**
	 * Returns a copy of the system properties whose getProperty and get look up the framework
	 * property of the same name first, since framework properties cannot be enumerated.
	 */
	public static Properties getProperties(BundleContext bc) {
		Properties props = new FrameworkProperties(bc);
		props.putAll((Properties) System.getProperties().clone());
		return props;
	}

	public static String getProperty(BundleContext bc, String key, String def) {
		String val = fromFramework(bc, key);
		if (val == null) {
			try {
				val = System.getProperty(key);
			} catch (SecurityException se) {
				val = null;
			}
		}
		return (val == null) ? def : val;
	}

	/**
	 * Only "true", ignoring case, gives true.
	 */
	public static boolean getBoolean(BundleContext bc, String key) {
		return "true".equalsIgnoreCase(getProperty(bc, key, null));
	}

	static String fromFramework(BundleContext bc, String key) {
		if (bc == null || key == null) return null;
		try {
			return bc.getProperty(key);
		} catch (RuntimeException e) {
			// IllegalStateException once the context is no longer valid
			return null;
		}
	}

	private static final class FrameworkProperties extends Properties {
		private static final long serialVersionUID = 1L;
		private final transient BundleContext bc;

		FrameworkProperties(BundleContext bc) {
			this.bc = bc;
		}

		public String getProperty(String key) {
			String val = fromFramework(bc, key);
			return (val != null) ? val : super.getProperty(key);
		}

		public String getProperty(String key, String def) {
			String val = getProperty(key);
			return (val != null) ? val : def;
		}

		public Object get(Object key) {
			if (key instanceof String) {
				String val = fromFramework(bc, (String) key);
				if (val != null) return val;
			}
			return super.get(key);
		}

		public boolean containsKey(Object key) {
			return get(key) != null;
		}
	}
}
