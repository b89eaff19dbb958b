package com.zalnoren.mbs.impl.services.http;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * The ServletContext handed out by ServletContextImpl.getContext for another path of the
 * server. It delegates to that path's context, with two differences: the caller cannot cast it
 * to the package's ServletContextImpl, and its request dispatchers are not limited to the
 * wrapped context, since the caller asked for it precisely to reach paths outside its own one.
 */
class ServletContextWrapper implements ServletContext {
	private ServletContextImpl context;

	ServletContextWrapper(ServletContextImpl context) {
		this.context = context;
	}

	public ServletContext getContext(String uripath) {
		return context.getContext(uripath);
	}

	public int getMajorVersion() {
		return context.getMajorVersion();
	}

	public int getMinorVersion() {
		return context.getMinorVersion();
	}

	public String getMimeType(String file) {
		return context.getMimeType(file);
	}

	public Set getResourcePaths(String path) {
		return context.getResourcePaths(path);
	}

	public URL getResource(String path) throws MalformedURLException {
		return context.getResource(path);
	}

	public InputStream getResourceAsStream(String path) {
		return context.getResourceAsStream(path);
	}

	/**
	 * Dispatches without the same-context check that ServletContextImpl.getRequestDispatcher
	 * makes (the mbs.http.checkSameContext property still overrides it).
	 */
	public RequestDispatcher getRequestDispatcher(String path) {
		return context.getRequestDispatcher(path, false);
	}

	public RequestDispatcher getNamedDispatcher(String name) {
		return context.getNamedDispatcher(name);
	}

	/**
	 * @deprecated As of Java Servlet API 2.1, with no direct replacement.
	 */
	public Servlet getServlet(String name) throws ServletException {
		return context.getServlet(name);
	}

	/**
	 * @deprecated As of Java Servlet API 2.1, with no replacement.
	 */
	public Enumeration getServlets() {
		return context.getServlets();
	}

	/**
	 * @deprecated As of Java Servlet API 2.1, with no replacement.
	 */
	public Enumeration getServletNames() {
		return context.getServletNames();
	}

	public void log(String msg) {
		context.log(msg);
	}

	/**
	 * @deprecated As of Java Servlet API 2.1, use log(String message, Throwable throwable).
	 */
	public void log(Exception exception, String msg) {
		context.log(exception, msg);
	}

	public void log(String msg, Throwable throwable) {
		context.log(msg, throwable);
	}

	public String getRealPath(String path) {
		return context.getRealPath(path);
	}

	public String getServerInfo() {
		return context.getServerInfo();
	}

	public String getInitParameter(String name) {
		return context.getInitParameter(name);
	}

	public Enumeration getInitParameterNames() {
		return context.getInitParameterNames();
	}

	public Object getAttribute(String name) {
		return context.getAttribute(name);
	}

	public Enumeration getAttributeNames() {
		return context.getAttributeNames();
	}

	public void setAttribute(String name, Object object) {
		context.setAttribute(name, object);
	}

	public void removeAttribute(String name) {
		context.removeAttribute(name);
	}

	public String getServletContextName() {
		return context.getServletContextName();
	}
}
