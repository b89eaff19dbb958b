/*
 * Wraps an HttpServletRequest so that a dispatched request can show its own servlet path, path
 * info, parameter table and attribute table, while every other call goes to the wrapped request.
 * Each of these four override fields is checked on every call. When a field is null the call falls
 * through to core. When it is set it replaces core's answer entirely, and the two are never
 * merged. Attribute writes make the same choice as reads. Session, stream, reader, header and
 * encoding calls all reach core, so their state is shared with the wrapped request.
 */
package com.zalnoren.mbs.impl.services.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Keeps no request state beyond the five fields set in the constructor. Only the attribute table's
 * contents change afterwards, through setAttribute and removeAttribute.
 */
class HttpServletRequestWrapper implements HttpServletRequest {

	/**
	 * Every call not overridden below goes to this request. The constructor stores it without a
	 * null check, so a null here fails on the first delegated call.
	 */
	private HttpServletRequest core = null;
	private String fwPath = null;
	private String pathInfo = null;
	/**
	 * The casts in getParameterValues require this table to map names to String arrays. A value of
	 * any other type throws ClassCastException when it is looked up.
	 */
	private Hashtable parameters = null;
	/**
	 * When set, this table is read and written in place. Changes made through the wrapper are seen
	 * by any other holder of the same table, and they never reach core.
	 */
	private Hashtable attribs = null;

	/**
	 * Any of the last four arguments may be null. A null argument leaves that part of the request
	 * to core.
	 */
	public HttpServletRequestWrapper(HttpServletRequest req,
			String forwardedPath, String pathInfo, Hashtable params, Hashtable attribs) {
		core = req;
		fwPath = forwardedPath;
		this.pathInfo = pathInfo;
		parameters = params;
		this.attribs = attribs;
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getAttribute(java.lang.String)
	 */
	public Object getAttribute(String name) {
		// With an override table, a name missing from it yields null even if core holds that
		// attribute.
		return (attribs == null) ? core.getAttribute(name) : attribs.get(name);
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getAttributeNames()
	 */
	public Enumeration getAttributeNames() {
		return (attribs == null) ? core.getAttributeNames() : attribs.keys();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getCharacterEncoding()
	 */
	public String getCharacterEncoding() {
		return core.getCharacterEncoding();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getContentLength()
	 */
	public int getContentLength() {
		return core.getContentLength();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getContentType()
	 */
	public String getContentType() {
		return core.getContentType();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getInputStream()
	 */
	public ServletInputStream getInputStream() throws IOException {
		// The stream and the reader both come from core. Whatever rule core keeps about handing
		// out only one of them therefore applies across the wrapper and the wrapped request
		// together.
		return core.getInputStream();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getParameter(java.lang.String)
	 */
	public String getParameter(String name) {
		// A present but empty override table still answers here, so a parameter known only to core
		// yields null.
		if (parameters == null)
			return core.getParameter(name);
		// The table holds String arrays: the first value is returned.
		String[] values = getParameterValues(name);
		// Reading index 0 needs a non-empty array. An empty String[] stored in the table would
		// throw ArrayIndexOutOfBoundsException.
		return (values == null) ? null : values[0];
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getParameterNames()
	 */
	public Enumeration getParameterNames() {
		return (parameters == null) ? core.getParameterNames() : parameters.keys();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getParameterValues(java.lang.String)
	 */
	public String[] getParameterValues(String name) {
		// For example, if params maps "id" to {"7","8"}, this returns that array and getParameter
		// returns "7".
		return (parameters == null) ? core.getParameterValues(name) :
			(String[]) parameters.get(name);
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getProtocol()
	 */
	public String getProtocol() {
		return core.getProtocol();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getScheme()
	 */
	public String getScheme() {
		return core.getScheme();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getServerName()
	 */
	public String getServerName() {
		return core.getServerName();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getServerPort()
	 */
	public int getServerPort() {
		return core.getServerPort();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getReader()
	 */
	public BufferedReader getReader() throws IOException {
		return core.getReader();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getRemoteAddr()
	 */
	public String getRemoteAddr() {
		return core.getRemoteAddr();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getRemoteHost()
	 */
	public String getRemoteHost() {
		return core.getRemoteHost();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #setAttribute(java.lang.String, java.lang.Object)
	 */
	public void setAttribute(String name, Object o) {
		// A null value means removal, as in core's own setAttribute. Routing it through
		// removeAttribute makes the same table choice apply.
		if (o == null) {
			removeAttribute(name);
			return;
		}
		// Writes go to the same table that reads use, so an attribute set here is visible to
		// getAttribute on this wrapper but not on core.
		if(attribs != null) {
			attribs.put(name, o);
		} else {
			core.setAttribute(name, o);
		}
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #removeAttribute(java.lang.String)
	 */
	public void removeAttribute(String name) {
		// When attribs is set, removal never touches core, so an attribute that core holds stays
		// there and stays visible through core.
		if (attribs != null) {
			attribs.remove(name);
		} else {
			core.removeAttribute(name);
		}
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getLocale()
	 */
	public Locale getLocale() {
		return core.getLocale();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getLocales()
	 */
	public Enumeration getLocales() {
		return core.getLocales();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #isSecure()
	 */
	public boolean isSecure() {
		return core.isSecure();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getRequestDispatcher(java.lang.String)
	 */
	public RequestDispatcher getRequestDispatcher(String path) {
		return core.getRequestDispatcher(path);
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getRealPath(java.lang.String)
	 */
	public String getRealPath(String path) {
		return core.getRealPath(path);
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getCookies()
	 */
	public Cookie[] getCookies() {
		return core.getCookies();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getDateHeader(java.lang.String)
	 */
	public long getDateHeader(String name) {
		return core.getDateHeader(name);
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getHeader(java.lang.String)
	 */
	public String getHeader(String name) {
		return core.getHeader(name);
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getHeaders(java.lang.String)
	 */
	public Enumeration getHeaders(String name) {
		return core.getHeaders(name);
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getHeaderNames()
	 */
	public Enumeration getHeaderNames() {
		return core.getHeaderNames();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getIntHeader(java.lang.String)
	 */
	public int getIntHeader(String name) {
		return core.getIntHeader(name);
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getMethod()
	 */
	public String getMethod() {
		return core.getMethod();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getPathInfo()
	 */
	public String getPathInfo() {
		// Path info and servlet path are overridden independently. Passing only a forwarded path
		// leaves core's path info visible.
		return (pathInfo != null) ? pathInfo : core.getPathInfo();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getPathTranslated()
	 */
	public String getPathTranslated() {
		return core.getPathTranslated();
	}
	
	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getContextPath()
	 */
	public String getContextPath() {
		return core.getContextPath();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getQueryString()
	 */
	public String getQueryString() {
		return core.getQueryString();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getRemoteUser()
	 */
	public String getRemoteUser() {
		return core.getRemoteUser();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #isUserInRole(java.lang.String)
	 */
	public boolean isUserInRole(String role) {
		return core.isUserInRole(role);
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getUserPrincipal()
	 */
	public Principal getUserPrincipal() {
		return core.getUserPrincipal();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getRequestedSessionId()
	 */
	public String getRequestedSessionId() {
		return core.getRequestedSessionId();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getRequestURI()
	 */
	public String getRequestURI() {
		return core.getRequestURI();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getServletPath()
	 */
	public String getServletPath() {
		// A given forwarded path replaces core's servlet path only for callers of this wrapper.
		// Core's own getServletPath is unaffected.
		return (fwPath != null) ? fwPath : core.getServletPath();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getSession(boolean)
	 */
	public HttpSession getSession(boolean create) {
		// Session handling belongs to core alone. The session, its cookie and the requested-id
		// flags are the same whether asked through the wrapper or the wrapped request.
		return core.getSession(create);
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getSession()
	 */
	public HttpSession getSession() {
		return core.getSession();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #isRequestedSessionIdValid()
	 */
	public boolean isRequestedSessionIdValid() {
		return core.isRequestedSessionIdValid();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #isRequestedSessionIdFromCookie()
	 */
	public boolean isRequestedSessionIdFromCookie() {
		return core.isRequestedSessionIdFromCookie();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #isRequestedSessionIdFromURL()
	 */
	public boolean isRequestedSessionIdFromURL() {
		return core.isRequestedSessionIdFromURL();
	}

	/**
     * @see javax.servlet.http.HttpServletRequest
     * #isRequestedSessionIdFromUrl()
     */
    public boolean isRequestedSessionIdFromUrl() {
		return core.isRequestedSessionIdFromUrl();
	}

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getAuthType()
     */
    public String getAuthType() {
        return core.getAuthType();
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getRequestURL()
     */
    public StringBuffer getRequestURL() {
        return core.getRequestURL();
    }
    
	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getLocalAddr()
	 */
	public String getLocalAddr() {
		return core.getLocalAddr();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getLocalName()
	 */
	public String getLocalName() {
		return core.getLocalName();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getLocalPort()
	 */
	public int getLocalPort() {
		return core.getLocalPort();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getParameterMap()
	 */
	public Map getParameterMap() {
		return core.getParameterMap();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #getRemotePort()
	 */
	public int getRemotePort() {
		return core.getRemotePort();
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest
	 * #setCharacterEncoding(java.lang.String)
	 */
	public void setCharacterEncoding(String env)
			throws UnsupportedEncodingException {
		// The encoding is set on core, so it affects later getReader and getCharacterEncoding
		// calls made through either object.
		core.setCharacterEncoding(env);
	}
}
