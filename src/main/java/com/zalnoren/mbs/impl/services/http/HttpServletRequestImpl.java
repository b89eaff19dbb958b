package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.io.CharacterReader;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.BufferedReader;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Makes all the parsed info that is needed by the Servlet API implementation.
 */
public final
class HttpServletRequestImpl implements HttpServletRequest {
    /**
     * Marker flag to determine whether the
     * certificate chain has been processed.
     */
    private boolean certificatesInited = false;

    /**
     * Request object containing parsed request.
     */
    protected Request request = null;

    /**
     * Storage tank for application attributes.
     */
    protected Hashtable attributes = null;

    /**
     * Parameters passed to the servlet.
     * The type of the map must be
     * String -> String[].
     */
    private ImmutableHashTable parameters = null;

    /**
     * Servlet input stream (for POST requests only).
     * This stream is retrieved via a call to getInputStream() or getReader().
     */
    protected ServletInputStream servletInputStr = null;
    /**
     * Marker flag to determine whether
     * reader has been got.
     */
    protected boolean readerGot = false;

    /**
     * Marker flag to determine whether
     * stream has been got.
     */
    protected boolean streamGot = false;

    /**
     * The character set for the request body.
     */
    private String charset = null;

    /**
     * Marker flag to determine whether charset is retrieved.
     */
    private boolean charsetInited = false;

    /**
     * Marker flag to determine whether parsing of parameters
     * has already been tried.
     */
    protected boolean paramsInited = false;

    /**
     * Locales by Accept-Language header.
     */
    private Vector locales = null;

    /**
     * Cookies encapsulated within application specific object.
     */
    private Cookie[] cookies = null;

    /**
     * Marker flag to determine whether cookies
     * have been got.
     */
    private boolean cookiesInited = false;

    /**
     * Flag that shows whether client will return
     * session id by URL or by HTTP header.
     */
    protected boolean isRequestedSessionIdFromURL = false;

    /**
     * Flag that shows whether client will returned
     * session id by cookie.
     */
    protected boolean isRequestedSessionIdFromCookie = false;

    /**
     * Session stored by session manager for current request.
     */
    private ApplicationSession currentSession = null;

    /**
	 * Flag to determine whether or not session
	 * validation was checked, session cookie was
	 * analyzed etc.
	 */
	protected boolean sessionInited = false;
	
    /**
     * Path of current forwarded servlet. This may be relative to context
     * if uncaught exception was thrown by called servlet.
     */
    protected String forwardedServletPath = null;

    /**
     * The response for the request.
     */
    private Response response;

    /**
     * Pool of request instances.
     */
    protected static ObjectPool httpRequestPool =
        new ObjectPool(
            HttpServletRequestImpl.httpServletRequestImplClass == null ?
                (httpServletRequestImplClass =
        			classForName("com.zalnoren.mbs.impl.services.http.HttpServletRequestImpl")) :
    				HttpServletRequestImpl.httpServletRequestImplClass,
            4, 2, 0);

    /**
     * Used for session ids generation.
     */
    private static final Random SESSION_RND = new SecureRandom();

    /**
     * Gets an instance from the pool.
     * @param request
     * @param response
     * @return the instance.
     */
    public static HttpServletRequestImpl getInstance(
        Request request,
        Response response) {
        HttpServletRequestImpl httpReq =
            (HttpServletRequestImpl) httpRequestPool.getObject();

        // release() has already reset all other state, so only the two per-request references are
        // filled in.
        httpReq.request = request;
        httpReq.response = response;

        return httpReq;
    }

    /**
     * Releases the instance to the pool.
     */
    public void release() {
    	// Every per-request field goes back to its initial value before the instance returns to
    	// the pool. getInstance sets only request and response, so any field added to this class
    	// must also be reset here.
    	certificatesInited = false;
        request = null;
        response = null;
        attributes = null;
        parameters = null;
        servletInputStr = null;
        readerGot = false;
        streamGot = false;
        charset = null;
        charsetInited = false;
        paramsInited = false;
        locales = null;
        cookies = null;
        cookiesInited = false;
        isRequestedSessionIdFromURL = false;
        isRequestedSessionIdFromCookie = false;
        currentSession = null;
        sessionInited = false;
        forwardedServletPath = null;
        // Handed back last, so no other request can take the instance while it is still being
        // cleared.
        httpRequestPool.releaseObject(this);
    }

    /**
     * Works with HTTPS connections and gets
     * certificate chain if needed.
     */
    private void initCertificates() {
        // Certificate extraction runs lazily on the first attribute access, and only when HTTPS
        // support is present.
        if(!HttpActivator.IS_SECURE || (certificatesInited)) {
            return;
        }
        // The flag is set before the work, so a failure is not retried on later attribute calls.
        certificatesInited = true;
        if(HttpConstants.getCertificateChain && (request.socket != null) && (request.isSecure)) {
            try {
                if(attributes == null) {
                    attributes = new Hashtable(5, 1.0f);
                }
                SSLUtil.addCertificateKey(attributes, request.socket);
            } catch (Throwable e) {
                // The failure is logged and the request carries on without the certificate
                // attribute.
                HttpActivator.log.error("[HTTP] Error while getting certificate chain. No X509Certificate attribute will be present.", e);
            }
        }
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getAttribute(java.lang.String)
     */
    public Object getAttribute(String name) {
        // Certificates are loaded first so that the certificate attribute is visible through the
        // normal attribute API.
        initCertificates();
        return attributes == null ? null : attributes.get(name);
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getAttributeNames()
     */
    public Enumeration getAttributeNames() {
        initCertificates();
        return (attributes == null) ? new Vector(0).elements() : attributes.keys();
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getCharacterEncoding()
     */
    public String getCharacterEncoding() {
        if (!charsetInited) {
            String contentType = (String) request.headers.get("content-type");

            if (contentType != null) {
                charset = Utils.getParamValue(contentType, "charset");
            }
        }

        // Set even when there is no content type, so the header is parsed at most once.
        // setCharacterEncoding also sets this flag, so its value is not replaced by the header.
        charsetInited = true;

        return charset;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getContentLength()
     */
    public int getContentLength() {
        return request.getContentLength();
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getContentType()
     */
    public String getContentType() {
        return (String) request.headers.get("content-type");
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getInputStream()
     */
    public ServletInputStream getInputStream() {
        // Stream and reader are mutually exclusive for a request, and both wrap the same stream
        // from request.getProperStream().
        if (readerGot) {
            throw new java.lang.IllegalStateException("Reader has already been got!");
        }
        if (servletInputStr == null) {
            servletInputStr = request.getProperStream();
        }

        streamGot = true;
        return servletInputStr;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getParameter(java.lang.String)
     */
    public String getParameter(String name) {
        String[] params = getParameterValues(name);

        if (params != null) {
            // Only the first of several values is returned.
            return params[0];
        }

        return null;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getParameterNames()
     */
    public Enumeration getParameterNames() {
        Utils.initParameters(this);
        return (parameters != null) ? parameters.keys() : new Vector(0).elements();
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getParameterValues(java.lang.String)
     */
    public String[] getParameterValues(String name) {
        Utils.initParameters(this);
        return (parameters == null) ? null : (String[]) parameters.get(name);
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getProtocol()
     */
    public String getProtocol() {
        try {
            // Returns null when the runtime does not support HttpConstants.charEncoding.
            return request.httpVersion.getString(HttpConstants.charEncoding);
        } catch (java.io.UnsupportedEncodingException uee) {
            return null;
        }
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getScheme()
     */
    public String getScheme() {
        return request.isSecure ? "https" : "http";
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getServerName()
     */
    public String getServerName() {
        String temp = (String) request.headers.get("host");

        if (temp != null) {
            // Drops the port from the Host header: "example.com:8080" gives "example.com". A blank
            // host falls back to the local socket address name and then to "localhost".
            int i = temp.indexOf(':');

            if (i > -1) {
                temp = temp.substring(0, i);
            }

            if (temp.trim().length() > 0) {
                return temp;
            }
        }

        if (request.socket != null) {
            return request.socket.getLocalAddress().getHostName();
        }

        return "localhost";
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getServerPort()
     */
    public int getServerPort() {
        // Returns -1 when no server is attached to the request.
        if (request.server != null) {
            return request.server.port;
        }

        return -1;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getReader()
     */
    public BufferedReader getReader() {
        if (streamGot) {
            throw new java.lang.IllegalStateException("Stream has already been got!");
        }

        readerGot = true;

        if (servletInputStr == null) {
        	servletInputStr = request.getProperStream();
        }

        // getCharacterEncoding() fills charset if that has not been done, so the field is read
        // only after that call. Each call creates a new reader over the same stream.
        return new BufferedReader((getCharacterEncoding() != null) ?
            new CharacterReader(servletInputStr, charset) :
                new CharacterReader(servletInputStr));
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getRemoteAddr()
     */
    public String getRemoteAddr() {
        if (request.socket != null) {
            return request.socket.getInetAddress().getHostAddress();
        }
        return null;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getRemoteHost()
     */
    public String getRemoteHost() {
        if (request.socket != null) {
            return request.socket.getInetAddress().getHostName();
        }

        return null;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #setAttribute(java.lang.String, java.lang.Object)
     */
    public void setAttribute(String name, Object o) {
        if (attributes == null) {
            attributes = new Hashtable(5, 1.0f);
        }
        if (o == null) {
            removeAttribute(name);
            return;
        }
        attributes.put(name, o);
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #removeAttribute(java.lang.String)
     */
    public void removeAttribute(String name) {
        // Certificates are loaded before removal so the certificate attribute can be removed.
        // Otherwise a later lookup would add it back.
        initCertificates();
        if (attributes != null) {
            attributes.remove(name);
        }
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getLocale()
     */
    public Locale getLocale() {
        if (locales == null) {
            locales = Utils.getLocales(request);
        }

        // firstElement throws on an empty vector, so this relies on Utils.getLocales returning at
        // least one locale.
        return (Locale) locales.firstElement();
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getLocales()
     */
    public Enumeration getLocales() {
        if (locales == null) {
            locales = Utils.getLocales(request);
        }

        return locales.elements();
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #isSecure()
     */
    public boolean isSecure() {
        return request.isSecure;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getRequestDispatcher(java.lang.String)
     */
    public RequestDispatcher getRequestDispatcher(String path) {
        ServletContext servletCtx = request.getServletContext();
        if (path.startsWith("/")) {
            return servletCtx.getRequestDispatcher(path);
        }
        // A relative path is resolved against the directory of the servlet path: "/app/servlet"
        // and "x" give "/app/x". A servlet path with no '/' yields null.
        String servletPath = getServletPath();
        int i = servletPath.lastIndexOf('/');
        if (i > -1) {
            return servletCtx.getRequestDispatcher(
                servletPath.substring(0, i + 1) + path);
        }
        return null;
    }

    /**
     * Returns its argument unchanged.
     * @see javax.servlet.http.HttpServletRequest
     * #getRealPath(java.lang.String)
     */
    public String getRealPath(String path) {
        return path;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getCookies()
     */
    public Cookie[] getCookies() {
        if (!cookiesInited) {
            String cookie = (String) request.headers.get("cookie");

            if (cookie != null) {
                try {
                    Vector cookiesV = CookieUtils.readCookies(cookie);

                    // An empty list or a parse error leaves cookies null, which callers read as no
                    // cookies. In either case the header is parsed only once.
                    if (cookiesV.size() > 0) {
                        cookies = new Cookie[cookiesV.size()];
                        cookiesV.copyInto(cookies);
                    }
                } catch (Exception e) {
                    HttpActivator.log.error("[HTTP] Error while parsing cookie request header.", e);
                    cookies = null;
                }
            }

            cookiesInited = true;
        }

        return cookies;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getDateHeader(java.lang.String)
     */
    public long getDateHeader(String name) {
        return request.headers.getDateHeader(name);
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getHeader(java.lang.String)
     */
    public String getHeader(String name) {
        return request.headers.getHeader(name);
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getHeaders(java.lang.String)
     */
    public Enumeration getHeaders(String name) {
        String values = request.headers.getHeader(name);
        if (values != null) {
        	Vector v = new Vector(5);
        	// Splits on commas without trimming: "a, b" gives "a" and " b". An absent header gives
        	// null rather than an empty enumeration.
        	StringTokenizer tok = new StringTokenizer(values, ",");
        	while (tok.hasMoreElements()) {
        		v.addElement(tok.nextToken());
        	}
            return v.elements();
        }
        return null;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getHeaderNames()
     */
    public Enumeration getHeaderNames() {
        return request.headers.keys();
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getIntHeader(java.lang.String)
     */
    public int getIntHeader(String name) {
        return request.headers.getIntHeader(name);
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getMethod()
     */
    public String getMethod() {
        try {
            return request.command.getString(HttpConstants.charEncoding);
        } catch (java.io.UnsupportedEncodingException uee) {
            return null;
        }
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getPathInfo()
     */
    public String getPathInfo() {
        return request.pathInfo;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getPathTranslated()
     */
    public String getPathTranslated() {
        // Returns the path info untranslated, in line with getRealPath returning its argument.
        return getPathInfo();
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getContextPath()
     */
    public String getContextPath() {
		return "";
	}

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getQueryString()
     */
    public String getQueryString() {
        return request.query;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getRemoteUser()
     */
    public String getRemoteUser() {
        // Reads the value stored under the OSGi HTTP service authentication key, and is null until
        // something sets that attribute.
        return (attributes != null) ? (String) attributes.get("org.osgi.service.http.authentication.remote.user") : null;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #isUserInRole(java.lang.String)
     */
    public boolean isUserInRole(String role) {
        return false;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getUserPrincipal()
     */
    public Principal getUserPrincipal() {
        return null;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getRequestedSessionId()
     */
    public String getRequestedSessionId() {
    	// Cookie analysis in getSession can replace the requested id, so it runs before the id is
    	// read.
    	if(!sessionInited) {
        	getSession(false);
    	}
    	return request.requestedSessionId;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getRequestURI()
     */
    public String getRequestURI() {
        return request.requestURI;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getServletPath()
     */
    public String getServletPath() {
    	if(forwardedServletPath == null) {
    		String alias = request.aliasProps.alias;
    		// For an extension mapping (an alias containing "*."), the whole request URI serves as
    		// the servlet path. A forwarded path, when set, overrides both.
    		return (alias.indexOf("*.") > -1) ? getRequestURI() : alias;
    	}
        return forwardedServletPath;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getSession(boolean)
     */
    public HttpSession getSession(boolean create) {
    	// A session already found for this request is reused while it is still valid. An
    	// invalidated one is dropped and the lookup runs again.
    	if((currentSession != null) && (currentSession.isValid())) {
    		return currentSession;
    	}
    	currentSession = null;
    	// Cookie analysis runs once per request. A session cookie wins over an id from the URL.
    	// With no cookie, an already set requested id can only have come from the URL.
    	if(!sessionInited) {
    		Cookie requestedSessionCookie = findSessionCookie(getCookies());
    		if(requestedSessionCookie == null) {
    			if(request.requestedSessionId != null) {
    				isRequestedSessionIdFromURL = true;
    			}
    		} else {
    			currentSession = getSession(requestedSessionCookie);
    			// With encrypted cookies the cookie value is not the session id, so the resolved
    			// id replaces it. If no session matched, the raw cookie value is kept as the
    			// requested id.
    			request.requestedSessionId = (currentSession != null) ?
    					currentSession.getId() : requestedSessionCookie.getValue();
    			isRequestedSessionIdFromCookie = true;
    		}
    		sessionInited = true;
    	}
    	// Covers ids from the URL and a cookie whose session was not resolved above.
    	if((currentSession == null) && (request.requestedSessionId != null)) {
    		currentSession = (ApplicationSession) request.sman.
    					 sessions.get(request.requestedSessionId);
    	}
        if(currentSession != null) {
            // Validity is checked again under the session's lock, because another thread may
            // invalidate the session between lookup and use.
            synchronized(currentSession) {
            	if(!currentSession.isValid()) {
            		currentSession = null;
            	} else {
            		currentSession.accessed(request.aliasProps.alias);
                    // Every access bumps the counter that encrypted cookies are checked against.
                    currentSession.counter++;
                    // The cookie object is built once per session and is then re-sent on every
                    // response that touches the session, with a value that carries the new counter.
                    if(currentSession.sessionCookie == null) {
                        currentSession.sessionCookie = new Cookie(HttpConstants.JSESSIONID_U, getCookieValue(currentSession));
                        currentSession.sessionCookie.setMaxAge(currentSession.inactiveInterval);
                        currentSession.sessionCookie.setVersion(1);
                        currentSession.sessionCookie.setPath("/");
                    } else {
                        currentSession.sessionCookie.setValue(getCookieValue(currentSession));
                    }
                    response.addCookie(currentSession.sessionCookie);
                    return currentSession;
            	}
            }
        }
        if(create) {
            // The new session is registered before its cookie is built, so later requests can find
            // it by id.
            currentSession = new ApplicationSession(request, getSessionId(), request.sman.sessions);
            request.sman.sessions.put(currentSession.getId(), currentSession);
            // Clients that sent their id in the URL get no cookie, so they keep using URL ids.
            if((request.requestedSessionId == null) || (isRequestedSessionIdFromCookie)) {
                currentSession.sessionCookie = new Cookie(HttpConstants.JSESSIONID_U, getCookieValue(currentSession));
                currentSession.sessionCookie.setMaxAge(currentSession.inactiveInterval);
                currentSession.sessionCookie.setVersion(1);
                currentSession.sessionCookie.setPath("/");
                response.addCookie(currentSession.sessionCookie);
            }
            return currentSession;
        }
        return null;
    }

    /**
     * Finds the session cookie from the cookies.
     * @param cookies
     * @return the found session cookie, null if there is no such cookie.
     */
    private static Cookie findSessionCookie(Cookie[] cookies) {
        for(int i = 0; ((cookies != null) && (i < cookies.length)); i++) {
            if(cookies[i].getName().equals(HttpConstants.JSESSIONID_U)) {
                return cookies[i];
            }
        }
        return null;
    }

    /**
     * Gets session from session cookie.
     * @param sessionCookie
     * @return matching session if such one is found
     * or null otherwise.
     */
    private ApplicationSession getSession(Cookie sessionCookie) {
    	// With no HTTPS support, with cookie encryption off or with no socket, the cookie value is
    	// the plain session id.
    	if(!HttpActivator.IS_SECURE || (!HttpConstants.encrypt_cookies) || (request.socket == null)) {
    		return (ApplicationSession) request.sman.
				 sessions.get(sessionCookie.getValue());
    	}
    	try {
    		if(request.key == null) {
    			// The key is derived from the client's IP address bytes and cached on the request,
    			// so an encrypted cookie decodes only for a client with the same address.
    			request.key = SSLUtil.generateKey(request.socket.getInetAddress().getAddress());
    		}
    		String value = SSLUtil.decrypt(sessionCookie.getValue().getBytes(), request.key);
    		// A decrypted value has the form '#' + counter + session id, and ids start with "ID"
    		// (see getSessionId). Searching from index 2 skips the '#' and at least one counter
    		// digit, and a miss gives -1, which the check below rejects. Example:
    		// "#3ID7DB12345End" gives ind 2, counter "3" and id "ID7DB12345End".
    		int ind = value.indexOf("ID", 2);
    		if(ind < 2) {
    			return null;
    		}
    		String sessionId = value.substring(ind);
    		ApplicationSession session = (ApplicationSession) request.sman.sessions.get(sessionId);
    		if(session == null) {
    			return null;
    		}
    		synchronized(session) {
    			// The counter carried in the cookie must equal the session's current counter. Any
    			// other value invalidates the whole session, not just this lookup, and returns
    			// null. A non-numeric counter throws and lands in the catch below, which also
    			// returns null.
    			if(session.counter != Integer.parseInt(value.substring(1, ind))) {
        			if(HttpActivator.LOG_DEBUG) {
        				HttpActivator.log.debug(
        						NLS.fmt("[HTTP] Session counter mismatch! Will invalidate session with id {0}", session.getId()), null);
        			}
        			session.invalidate();
        			return null;
        		}
    		}
    		return session;
    	} catch (Exception e) {
    		if(HttpActivator.LOG_DEBUG) {
    			HttpActivator.log.debug("[HTTP] Failed to decode cookie value", e);
    		}
    		return null;
    	}
    }

    /**
     * Generates session id.
     * @return session identificator.
     */
    private final static String getSessionId() {
        // Ids have the form "ID" + sequence + "DB" + random + "End", so sequence 7 and random
        // 12345 give "ID7DB12345End". getSession(Cookie) searches a decrypted cookie for the
        // leading "ID".
        StringBuffer sessionId = new StringBuffer("ID");
        sessionId.append(ServerManager.nextSessionId++);
        sessionId.append("DB");
        sessionId.append(String.valueOf(Math.abs(SESSION_RND.nextInt())));
        sessionId.append("End");
        return sessionId.toString();
    }

    /**
     * Process cookie value. Can be used for encrypting cookie value.
     * @param session
     * @return session's cookie value
     */
    private final String getCookieValue(ApplicationSession session) {
    	// Same three conditions as getSession(Cookie). The two must agree, or cookies written here
    	// cannot be read back there.
    	if(!HttpActivator.IS_SECURE || (!HttpConstants.encrypt_cookies) || (request.socket == null)) {
    		return session.getId();
    	} else {
    		String id = session.getId();
    		try {
    			if(request.key == null) {
    				request.key = SSLUtil.generateKey(request.socket.getInetAddress().getAddress());
    			}
    			// Builds the plain text that getSession(Cookie) parses back: counter 3 and id
    			// "ID7DB12345End" give "#3ID7DB12345End". The counter is taken at the moment the
    			// cookie is built.
    			id = new StringBuffer().append('#').append(session.counter).append(id).toString();
    			return SSLUtil.encrypt(id, request.key);
    		} catch (Exception e) {
    			if(HttpActivator.LOG_DEBUG) {
    				HttpActivator.log.debug("[HTTP] Failed to encrypt session id", e);
    			}
    		}
    	}
    	// Reached only when encryption fails, and the cookie is then built with a null value.
    	return null;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getSession()
     */
    public HttpSession getSession() {
        return getSession(true);
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #isRequestedSessionIdValid()
     */
    public boolean isRequestedSessionIdValid() {
    	if(!sessionInited) {
        	getSession(false);
    	}
        if(request.requestedSessionId == null) {
        	return false;
        }
        ApplicationSession session = (ApplicationSession) request.sman.
        							  sessions.get(request.requestedSessionId);
        if((session != null) && (session.isValid())) {
            return true;
        }
        return false;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #isRequestedSessionIdFromCookie()
     */
    public boolean isRequestedSessionIdFromCookie() {
    	// These flags are set only by the first getSession call, so that call is forced here
    	// without creating a session.
    	if(!sessionInited) {
        	getSession(false);
    	}
        return isRequestedSessionIdFromCookie;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #isRequestedSessionIdFromURL()
     */
    public boolean isRequestedSessionIdFromURL() {
    	if(!sessionInited) {
        	getSession(false);
    	}
        return isRequestedSessionIdFromURL;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #isRequestedSessionIdFromUrl()
     */
    public boolean isRequestedSessionIdFromUrl() {
		return isRequestedSessionIdFromURL();
	}

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getAuthType()
     */
    public String getAuthType() {
        return (attributes != null) ? (String) attributes.get("org.osgi.service.http.authentication.type") : null;
    }

    /**
     * Get URL.
     * @return URL composed of request elements.
     */
    public final StringBuffer getRequestURL() {
        StringBuffer url = new StringBuffer(100);
        String scheme = getScheme();
        int port = getServerPort();
        String urlPath = getRequestURI();

        url.append(scheme);
        url.append("://");
        url.append(getServerName());

        if ((scheme.equals("http") && (port != 80))
                || (scheme.equals("https") && (port != 443))) {
            url.append(':');
            url.append(port);
        }

        url.append(urlPath);

        return url;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getLocalAddr()
     */
    public String getLocalAddr() {
    	return (request.socket != null) ? request.socket.getLocalAddress().getHostAddress() : null;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getLocalName()
     */
    public String getLocalName() {
    	return (request.socket != null) ? request.socket.getLocalAddress().getHostName() : null;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getLocalPort()
     */
    public int getLocalPort() {
    	return (request.socket != null) ? request.socket.getLocalPort() : -1;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getParameterMap()
     */
    public Map getParameterMap() {
    	Utils.initParameters(this);
    	// A copy is returned, so callers can change the map without touching the stored
    	// parameters. With no parameters, an empty table is returned.
    	return (parameters != null) ? new Hashtable(parameters) : new Hashtable(1);
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #getRemotePort()
     */
    public int getRemotePort() {
    	return (request.socket != null) ? request.socket.getPort() : -1;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest
     * #setCharacterEncoding(java.lang.String)
     */
    public void setCharacterEncoding(String enc)
    		throws java.io.UnsupportedEncodingException {
    	byte[] buffer = {'a'};
    	new String(buffer, enc); //this is used to throw UnsupportedEncodingException
    	// Reached only for a supported name, so a failure leaves the previous charset in place.
    	// This must come before getReader() to affect decoding.
    	charsetInited = true;
    	charset = enc;
    }

    /**
     * Sets the parameters of this request.
     * @param parameters
     */
    protected void setParameters(Map parameters) {
    	// Null stays null, so the getters report no parameters.
    	this.parameters = (parameters != null) ? new ImmutableHashTable(parameters) : null;
    }
    
    /**
     * Gets the parameters.
     * @return the parameters.
     */
    protected Hashtable getParameters() {
    	return parameters;
    }
    
    /**
	 * Loads the class with the given name, throwing
	 * NoClassDefFoundError(e.message) if it is not found.
	 */
	static Class classForName(String className) {
	
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {	
			// The checked exception is turned into an Error so the static pool initializer, which
			// cannot throw checked exceptions, can use this method.
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}

	
	// Class constants.
	static Class httpServletRequestImplClass;
}
