/*
 * Stand-in for the maker's utility library: com.zalnoren.util.security.PrivilegedRunner.
 */
package com.zalnoren.util.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Runs a PrivilegedDispatcher operation inside AccessController.doPrivileged, limited by the
 * given access control context when there is one. An exception thrown by the operation is
 * thrown as it is, not wrapped.
 */
public final class PrivilegedRunner {

	private PrivilegedRunner() {
	}

	public static Object doPrivileged(AccessControlContext acc, PrivilegedDispatcher dispatcher, int type, Object target) throws Exception {
		return doPrivileged(acc, dispatcher, type, target, null, null, null);
	}

	public static Object doPrivileged(AccessControlContext acc, final PrivilegedDispatcher dispatcher, final int type, final Object target,
			final Object params, final Object params2, final Object params3) throws Exception {
		PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				return dispatcher.dispatchPrivileged(type, target, params, params2, params3);
			}
		};
		try {
			return (acc == null) ? AccessController.doPrivileged(action) : AccessController.doPrivileged(action, acc);
		} catch (PrivilegedActionException pae) {
			throw pae.getException();
		}
	}
}
