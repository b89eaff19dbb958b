/*
 * Runs HTTP service operations for PrivilegedRunner: dispatchPrivileged switches on the type code
 * and casts the target and params to what that operation needs.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.security.PrivilegedDispatcher;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class HttpPrivRunner implements PrivilegedDispatcher {

	static final int OUT = 0;
	static final int RUN = 1;
	static final int DELETE = 3;
	static final int MK_DIRS = 5;
	static final int SERVICE = 6;

	/**
	 * The target must have the type the code expects, or the cast throws ClassCastException.
	 * MK_DIRS returns TRUE when the directory was created or already exists. RUN, DELETE, SERVICE
	 * and any unknown code return null.
	 */
	public Object dispatchPrivileged(int type, Object target, Object params, Object params2, Object params3) throws Exception {
		switch(type) {
			case OUT:
				return ((HttpServiceImpl)target).getHttpOutput0((byte[])params);
			case RUN:
				ThreadProcess t = (ThreadProcess)target;
				t.run();
				break;
			case DELETE:
				((HttpServiceImpl)target).deleteDir((File)params);
				break;
			case MK_DIRS:
				File f = (File)target; // the target is instance of File object
				return ((f.mkdirs() || f.isDirectory()) ? Boolean.TRUE : Boolean.FALSE);
			case SERVICE:
				((ServletProperties)target).service((HttpServletRequest)params, (HttpServletResponse)params2);
				break;
		}
		return null;
	}
}
