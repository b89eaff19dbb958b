/*
 * Stand-in for the maker's utility library: com.zalnoren.util.security.PrivilegedDispatcher.
 */
package com.zalnoren.util.security;

/**
 * Performs the operation selected by type; PrivilegedRunner calls it inside a privileged block.
 */
public interface PrivilegedDispatcher {

	public Object dispatchPrivileged(int type, Object target, Object params, Object params2, Object params3) throws Exception;
}
