/*
 * Stand-in for the maker's utility library: com.zalnoren.util.security.SecurityUtil.
 */
package com.zalnoren.util.security;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.framework.BundleContext;

import com.zalnoren.util.stubs.StubsActivator;

/**
 * Reads properties with the library's own permissions. The framework property of a name comes
 * first, then the system property.
 */
public class SecurityUtil {

	private boolean privileged;

	/**
	 * @param privileged read inside a privileged block, so callers need no PropertyPermission
	 */
	public SecurityUtil(boolean privileged) {
		this.privileged = privileged;
	}

	public String getProperty(final String key) {
		if (!privileged) return read(key);
		return (String) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return read(key);
			}
		});
	}

	static String read(String key) {
		BundleContext bc = StubsActivator.getContext();
		String val = null;
		if (bc != null) {
			try {
				val = bc.getProperty(key);
			} catch (RuntimeException e) {
				// context no longer valid
			}
		}
		return (val != null) ? val : System.getProperty(key);
	}
}
