/*
 * Stand-in for the maker's utility library: com.zalnoren.util.ref.Log, the bundle's logger.
 */
package com.zalnoren.util.ref;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.osgi.framework.BundleContext;

/**
 * Console logger. Errors and warnings always go to System.err; info goes to System.out when
 * printing on the console or debugging is on, debug messages only when debugging is on.
 * Measurements are printed always, since the callers make them only when asked for by a
 * property. The levels follow the OSGi LogService numbers: 1 error, 2 warning, 3 info, 4 debug.
 */
public class Log {

	public static final int ERROR = 1;
	public static final int WARNING = 2;
	public static final int INFO = 3;
	public static final int DEBUG = 4;

	private static final SimpleDateFormat STAMP = new SimpleDateFormat("HH:mm:ss.SSS");

	private String name;
	private boolean printOnConsole;
	private boolean debug;

	public Log(BundleContext bc) {
		String n = null;
		try {
			n = bc.getBundle().getSymbolicName();
		} catch (RuntimeException e) {
			// no bundle (null or stopped context)
		}
		name = (n == null) ? "" : n;
	}

	public void setPrintOnConsole(boolean printOnConsole) {
		this.printOnConsole = printOnConsole;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * The highest level that is printed.
	 */
	public int getLogLevel() {
		return debug ? DEBUG : (printOnConsole ? INFO : WARNING);
	}

	public void debug(String msg, Throwable t) {
		if (debug) print(System.out, "DEBUG", msg, t);
	}

	public void info(String msg) {
		if (printOnConsole || debug) print(System.out, "INFO", msg, null);
	}

	public void warning(String msg, Throwable t) {
		print(System.err, "WARNING", msg, t);
	}

	public void error(String msg, Throwable t) {
		print(System.err, "ERROR", msg, t);
	}

	public void measure(String msg) {
		print(System.out, "MEASURE", msg, null);
	}

	/**
	 * Nothing is held open; later messages still reach the console.
	 */
	public void close() {
	}

	private void print(PrintStream out, String level, String msg, Throwable t) {
		String stamp;
		synchronized (STAMP) {
			stamp = STAMP.format(new Date());
		}
		synchronized (out) {
			out.println(stamp + " " + level + " [" + name + "] " + msg);
			if (t != null) t.printStackTrace(out);
			out.flush();
		}
	}
}
