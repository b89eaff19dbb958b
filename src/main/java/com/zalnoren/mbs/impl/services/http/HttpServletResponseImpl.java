package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.text.DateFormat;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The Servlet API view of a Response, pooled. Status, headers, cookies, the stream and the
 * writer all live in the Response; this class only adds the character encoding and the locale.
 * <p>
 * While the Response is in ignore mode (RequestDispatcherImpl.include) the included servlet
 * cannot change the status, the headers, the cookies or the content length, its sendError and
 * sendRedirect are dropped, and closing its writer or stream does not end the including
 * servlet's output.
 */
public final class HttpServletResponseImpl implements HttpServletResponse {

	/** The encoding used when none is set, as the Servlet API requires. */
	private static final String DEFAULT_CHARSET = "ISO-8859-1";

	/**
	 * The response behind this view.
	 */
	protected Response response = null;

	/**
	 * The request the response answers.
	 */
	private HttpServletRequestImpl request = null;

	/**
	 * The character encoding set through setCharacterEncoding or a content type with a charset.
	 */
	private String charset = null;

	/**
	 * The locale set through setLocale.
	 */
	private Locale locale = null;

	/**
	 * Pool of response instances.
	 */
	protected static ObjectPool httpResponsePool =
		new ObjectPool(HttpServletResponseImpl.class, 4, 2, 0);

	private HttpServletResponseImpl() {
	}

	/**
	 * Gets an instance from the pool.
	 * @param request the request being answered.
	 * @param response the response to work on.
	 * @return the instance.
	 */
	public static HttpServletResponseImpl getInstance(HttpServletRequestImpl request,
			Response response) {
		HttpServletResponseImpl httpRes =
			(HttpServletResponseImpl) httpResponsePool.getObject();
		httpRes.request = request;
		httpRes.response = response;
		return httpRes;
	}

	/**
	 * Releases the instance to the pool. A second call does nothing.
	 */
	public void release() {
		if (response == null) {
			return;
		}
		response = null;
		request = null;
		charset = null;
		locale = null;
		httpResponsePool.releaseObject(this);
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#addCookie(javax.servlet.http.Cookie)
	 */
	public void addCookie(Cookie cookie) {
		response.addCookie(cookie);
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#containsHeader(java.lang.String)
	 */
	public boolean containsHeader(String name) {
		return (name != null) && response.headers.containsKey(name.toLowerCase());
	}

	/**
	 * Adds the session id to the URL (";jsessionid=" + id, before any query or fragment) when
	 * the request has a session whose id did not come in a cookie, so a client without cookies
	 * keeps the session. URLs to other hosts are left alone.
	 * @see javax.servlet.http.HttpServletResponse#encodeURL(java.lang.String)
	 */
	public String encodeURL(String url) {
		if (url == null || request == null || url.indexOf(HttpConstants.JSESSIONID_L) > -1) {
			return url;
		}
		HttpSession session = request.getSession(false);
		if (session == null || request.isRequestedSessionIdFromCookie || !isLocal(url)) {
			return url;
		}
		int i = url.indexOf('?');
		int j = url.indexOf('#');
		if (i == -1 || (j > -1 && j < i)) {
			i = j;
		}
		if (i == -1) {
			i = url.length();
		}
		return new StringBuffer(url.length() + 40)
			.append(url.substring(0, i))
			.append(HttpConstants.JSESSIONID_L)
			.append(session.getId())
			.append(url.substring(i)).toString();
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#encodeRedirectURL(java.lang.String)
	 */
	public String encodeRedirectURL(String url) {
		return encodeURL(url);
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#encodeUrl(java.lang.String)
	 */
	public String encodeUrl(String url) {
		return encodeURL(url);
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#encodeRedirectUrl(java.lang.String)
	 */
	public String encodeRedirectUrl(String url) {
		return encodeURL(url);
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#sendError(int, java.lang.String)
	 */
	public void sendError(int sc, String msg) throws IOException {
		response.sendError(sc, msg);
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#sendError(int)
	 */
	public void sendError(int sc) throws IOException {
		response.sendError(sc);
	}

	/**
	 * Sends 302 with the location made absolute from the request's scheme and host. What was
	 * buffered is dropped and the response is committed; later output is ignored.
	 * @see javax.servlet.http.HttpServletResponse#sendRedirect(java.lang.String)
	 */
	public void sendRedirect(String location) throws IOException {
		if (response.ignoreMode) {
			return;
		}
		if (response.committed) {
			throw new IllegalStateException("Response already committed!");
		}
		if (location == null) {
			throw new IllegalArgumentException("Location is null!");
		}
		response.resetBuffer();
		response.status = SC_MOVED_TEMPORARILY;
		response.headers.putHeader("location", absoluteURL(location), false);
		// the stream is made if need be, so that finish() commits the response and later
		// output is ignored
		response.getDirectOutputStream();
		response.finish();
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#setDateHeader(java.lang.String, long)
	 */
	public void setDateHeader(String name, long date) {
		response.headers.putDateHeader(name, date, true);
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#addDateHeader(java.lang.String, long)
	 */
	public void addDateHeader(String name, long date) {
		response.headers.addHeader(name, DateFormat.format(date), true);
	}

	/**
	 * content-type and content-length go through setContentType and setContentLength, so the
	 * character encoding and the length of the body follow them.
	 * @see javax.servlet.http.HttpServletResponse#setHeader(java.lang.String, java.lang.String)
	 */
	public void setHeader(String name, String value) {
		if (name == null) {
			return;
		}
		if ("content-type".equalsIgnoreCase(name)) {
			setContentType(value);
			return;
		}
		if ("content-length".equalsIgnoreCase(name) && value != null) {
			try {
				setContentLength(Integer.parseInt(value.trim()));
				return;
			} catch (NumberFormatException nfe) {
				// not a number: stored as it is
			}
		}
		response.headers.putHeader(name, value, true);
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#addHeader(java.lang.String, java.lang.String)
	 */
	public void addHeader(String name, String value) {
		response.headers.addHeader(name, value, true);
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#setIntHeader(java.lang.String, int)
	 */
	public void setIntHeader(String name, int value) {
		if ("content-length".equalsIgnoreCase(name)) {
			setContentLength(value);
			return;
		}
		response.headers.putIntHeader(name, value, true);
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#addIntHeader(java.lang.String, int)
	 */
	public void addIntHeader(String name, int value) {
		response.headers.addHeader(name, Integer.toString(value), true);
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#setStatus(int)
	 */
	public void setStatus(int sc) {
		if (response.ignoreMode) {
			return;
		}
		response.status = sc;
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#setStatus(int, java.lang.String)
	 */
	public void setStatus(int sc, String sm) {
		setStatus(sc);
	}

	/**
	 * The encoding of the content type's charset, else the one set, else ISO-8859-1.
	 * @see javax.servlet.ServletResponse#getCharacterEncoding()
	 */
	public String getCharacterEncoding() {
		String contentType = getContentType();
		if (contentType != null) {
			String cs = Utils.getParamValue(contentType, "charset");
			if (cs != null && cs.length() > 0) {
				return cs;
			}
		}
		return (charset != null) ? charset : DEFAULT_CHARSET;
	}

	/**
	 * @see javax.servlet.ServletResponse#getContentType()
	 */
	public String getContentType() {
		return (String) response.headers.get("content-type");
	}

	/**
	 * @see javax.servlet.ServletResponse#getOutputStream()
	 */
	public ServletOutputStream getOutputStream() throws IOException {
		if (response.ignoreMode && response.writerGot) {
			// An included servlet may write bytes after what the including servlet's writer
			// produced, as ResourceProperties does for an included resource.
			response.writer.flush();
			return response.getDirectOutputStream();
		}
		return response.getOutputStream();
	}

	/**
	 * A writer over the response's stream in the response's character encoding. The writer
	 * is made once and kept in the Response, which flushes it when the response ends.
	 * @see javax.servlet.ServletResponse#getWriter()
	 */
	public PrintWriter getWriter() throws IOException {
		if (response.writer == null) {
			if (response.streamGot) {
				throw new IllegalStateException("Stream already got!");
			}
			ServletOutputStream os = response.getDirectOutputStream();
			// UnsupportedEncodingException when the encoding is unknown
			response.writer = new PrintWriter(new OutputStreamWriter(os, getCharacterEncoding()), false);
			response.writerGot = true;
		}
		if (response.ignoreMode) {
			// The included servlet gets a writer whose close() only flushes, so the including
			// servlet can go on writing.
			return new PrintWriter(response.writer) {
				public void close() {
					flush();
				}
			};
		}
		return response.writer;
	}

	/**
	 * Ignored once the writer is got or the response is committed. Changes the charset of a
	 * content type already set.
	 * @see javax.servlet.ServletResponse#setCharacterEncoding(java.lang.String)
	 */
	public void setCharacterEncoding(String enc) {
		if (response.ignoreMode || response.writerGot || response.committed || enc == null) {
			return;
		}
		charset = enc;
		String contentType = getContentType();
		if (contentType != null) {
			response.setContentType(Utils.setParamValue(contentType, "charset", enc));
		}
	}

	/**
	 * @see javax.servlet.ServletResponse#setContentLength(int)
	 */
	public void setContentLength(int len) {
		if (response.ignoreMode) {
			return;
		}
		response.setContentLength(len);
	}

	/**
	 * A charset in the type becomes the character encoding unless the writer is already got,
	 * in which case the writer's encoding replaces it. An encoding set through
	 * setCharacterEncoding is added to a text type without a charset.
	 * @see javax.servlet.ServletResponse#setContentType(java.lang.String)
	 */
	public void setContentType(String type) {
		if (response.ignoreMode) {
			return;
		}
		if (type != null) {
			String cs = Utils.getParamValue(type, "charset");
			if (cs != null) {
				if (response.writerGot) {
					type = Utils.setParamValue(type, "charset", getCharacterEncoding());
				} else {
					charset = cs;
				}
			} else if (charset != null && type.toLowerCase().startsWith("text/")) {
				type = Utils.setParamValue(type, "charset", charset);
			}
		}
		response.setContentType(type);
	}

	/**
	 * Sizes not above the default buffer size are ignored.
	 * @see javax.servlet.ServletResponse#setBufferSize(int)
	 */
	public void setBufferSize(int size) {
		if (response.committed) {
			throw new IllegalStateException("Response already committed!");
		}
		response.setBufferSize(size);
	}

	/**
	 * @see javax.servlet.ServletResponse#getBufferSize()
	 */
	public int getBufferSize() {
		return (response.bufferSize > HttpConstants.RESP_BUFFER_SIZE)
			? response.bufferSize : HttpConstants.RESP_BUFFER_SIZE;
	}

	/**
	 * Sends the writer's and the stream's buffered bytes, and with them the status line and
	 * headers when they have not left yet.
	 * @see javax.servlet.ServletResponse#flushBuffer()
	 */
	public void flushBuffer() throws IOException {
		if (response.writer != null) {
			response.writer.flush();
		}
		response.getDirectOutputStream().flush();
	}

	/**
	 * @see javax.servlet.ServletResponse#resetBuffer()
	 */
	public void resetBuffer() {
		if (response.committed) {
			throw new IllegalStateException("Response already committed!");
		}
		response.resetBuffer();
	}

	/**
	 * Clears the buffer, the status and the headers. Cookies already added stay.
	 * @see javax.servlet.ServletResponse#reset()
	 */
	public void reset() {
		if (response.committed) {
			throw new IllegalStateException("Response already committed!");
		}
		if (!response.ignoreMode) {
			response.status = -1;
			if (!response.writerGot) {
				charset = null;
			}
			locale = null;
		}
		response.reset();
	}

	/**
	 * @see javax.servlet.ServletResponse#isCommitted()
	 */
	public boolean isCommitted() {
		return response.committed;
	}

	/**
	 * Sets the content-language header.
	 * @see javax.servlet.ServletResponse#setLocale(java.util.Locale)
	 */
	public void setLocale(Locale loc) {
		if (loc == null || response.ignoreMode || response.committed) {
			return;
		}
		locale = loc;
		String language = loc.getLanguage();
		if (language.length() > 0) {
			String country = loc.getCountry();
			response.headers.putHeader("content-language",
				(country.length() > 0) ? language + '-' + country : language, false);
		}
	}

	/**
	 * @see javax.servlet.ServletResponse#getLocale()
	 */
	public Locale getLocale() {
		return (locale != null) ? locale : Locale.getDefault();
	}

	/**
	 * Makes a redirect location absolute: "/a" and "a" are resolved against the request's
	 * scheme, host and URI, while a location with a scheme is kept.
	 */
	private String absoluteURL(String location) {
		int colon = location.indexOf(':');
		if (colon > 0) {
			int slash = location.indexOf('/');
			int query = location.indexOf('?');
			if ((slash == -1 || colon < slash) && (query == -1 || colon < query)) {
				return location;
			}
		}
		String scheme = request.getScheme();
		if (location.startsWith("//")) {
			return scheme + ':' + location;
		}
		StringBuffer sb = new StringBuffer(64);
		sb.append(scheme).append("://").append(getHost());
		if (location.startsWith("/")) {
			sb.append(location);
		} else {
			String uri = request.getRequestURI();
			if (uri == null || !uri.startsWith("/")) {
				uri = request.request.absolutePath;
			}
			if (uri == null) {
				uri = "/";
			}
			sb.append(uri.substring(0, uri.lastIndexOf('/') + 1)).append(location);
		}
		return sb.toString();
	}

	/**
	 * The request's Host header (with its port), or the server name and port.
	 */
	private String getHost() {
		String host = (String) request.request.headers.get("host");
		if (host != null && host.trim().length() > 0) {
			return host.trim();
		}
		String name = request.getServerName();
		int port = request.getServerPort();
		if (port > 0 && !((port == 80 && !request.isSecure()) || (port == 443 && request.isSecure()))) {
			return name + ':' + port;
		}
		return name;
	}

	/**
	 * @return true for a relative URL or an absolute one naming this host.
	 */
	private boolean isLocal(String url) {
		int i = url.indexOf("://");
		if (i == -1 || url.substring(0, i).indexOf('/') > -1 || url.substring(0, i).indexOf('?') > -1) {
			// no scheme: a path, unless it is a network-path reference to some host
			return !url.startsWith("//");
		}
		int start = i + 3;
		int end = start;
		while (end < url.length() && "/?#".indexOf(url.charAt(end)) == -1) {
			end++;
		}
		return url.substring(start, end).equalsIgnoreCase(getHost());
	}
}
