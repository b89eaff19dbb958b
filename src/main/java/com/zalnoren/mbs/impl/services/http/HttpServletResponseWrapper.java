package com.zalnoren.mbs.impl.services.http;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * The response an included servlet or resource sees when RequestDispatcherImpl.include gets a
 * response that is not this package's own. As the Servlet API asks of an include, changes to
 * the status, the headers, the cookies, the content type, length and encoding and the locale are
 * ignored, and so are sendError and sendRedirect. Closing the writer or the stream only flushes
 * it, so the including servlet can go on writing. Everything else reaches core.
 */
class HttpServletResponseWrapper implements HttpServletResponse {

	private HttpServletResponse core = null;
	private PrintWriter writer = null;
	private ServletOutputStream stream = null;

	public HttpServletResponseWrapper(HttpServletResponse res) {
		core = res;
	}

	/**
	 * Ignored.
	 * @see javax.servlet.http.HttpServletResponse#addCookie(javax.servlet.http.Cookie)
	 */
	public void addCookie(Cookie cookie) {
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#containsHeader(java.lang.String)
	 */
	public boolean containsHeader(String name) {
		return core.containsHeader(name);
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#encodeURL(java.lang.String)
	 */
	public String encodeURL(String url) {
		return core.encodeURL(url);
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#encodeRedirectURL(java.lang.String)
	 */
	public String encodeRedirectURL(String url) {
		return core.encodeRedirectURL(url);
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#encodeUrl(java.lang.String)
	 */
	public String encodeUrl(String url) {
		return core.encodeURL(url);
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#encodeRedirectUrl(java.lang.String)
	 */
	public String encodeRedirectUrl(String url) {
		return core.encodeRedirectURL(url);
	}

	/**
	 * Ignored.
	 * @see javax.servlet.http.HttpServletResponse#sendError(int, java.lang.String)
	 */
	public void sendError(int sc, String msg) throws IOException {
	}

	/**
	 * Ignored.
	 * @see javax.servlet.http.HttpServletResponse#sendError(int)
	 */
	public void sendError(int sc) throws IOException {
	}

	/**
	 * Ignored.
	 * @see javax.servlet.http.HttpServletResponse#sendRedirect(java.lang.String)
	 */
	public void sendRedirect(String location) throws IOException {
	}

	/**
	 * Ignored.
	 * @see javax.servlet.http.HttpServletResponse#setDateHeader(java.lang.String, long)
	 */
	public void setDateHeader(String name, long date) {
	}

	/**
	 * Ignored.
	 * @see javax.servlet.http.HttpServletResponse#addDateHeader(java.lang.String, long)
	 */
	public void addDateHeader(String name, long date) {
	}

	/**
	 * Ignored.
	 * @see javax.servlet.http.HttpServletResponse#setHeader(java.lang.String, java.lang.String)
	 */
	public void setHeader(String name, String value) {
	}

	/**
	 * Ignored.
	 * @see javax.servlet.http.HttpServletResponse#addHeader(java.lang.String, java.lang.String)
	 */
	public void addHeader(String name, String value) {
	}

	/**
	 * Ignored.
	 * @see javax.servlet.http.HttpServletResponse#setIntHeader(java.lang.String, int)
	 */
	public void setIntHeader(String name, int value) {
	}

	/**
	 * Ignored.
	 * @see javax.servlet.http.HttpServletResponse#addIntHeader(java.lang.String, int)
	 */
	public void addIntHeader(String name, int value) {
	}

	/**
	 * Ignored.
	 * @see javax.servlet.http.HttpServletResponse#setStatus(int)
	 */
	public void setStatus(int sc) {
	}

	/**
	 * Ignored.
	 * @see javax.servlet.http.HttpServletResponse#setStatus(int, java.lang.String)
	 */
	public void setStatus(int sc, String sm) {
	}

	/**
	 * @see javax.servlet.ServletResponse#getCharacterEncoding()
	 */
	public String getCharacterEncoding() {
		return core.getCharacterEncoding();
	}

	/**
	 * @see javax.servlet.ServletResponse#getContentType()
	 */
	public String getContentType() {
		return core.getContentType();
	}

	/**
	 * core's stream, with close() reduced to a flush.
	 * @see javax.servlet.ServletResponse#getOutputStream()
	 */
	public ServletOutputStream getOutputStream() throws IOException {
		if (stream == null) {
			// core decides whether the stream may be got (not after its writer)
			final ServletOutputStream out = core.getOutputStream();
			stream = new ServletOutputStream() {
				public void write(int b) throws IOException {
					out.write(b);
				}

				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				public void flush() throws IOException {
					out.flush();
				}

				public void close() throws IOException {
					out.flush();
				}
			};
		}
		return stream;
	}

	/**
	 * core's writer, with close() reduced to a flush.
	 * @see javax.servlet.ServletResponse#getWriter()
	 */
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			writer = new PrintWriter(core.getWriter()) {
				public void close() {
					flush();
				}
			};
		}
		return writer;
	}

	/**
	 * Ignored.
	 * @see javax.servlet.ServletResponse#setCharacterEncoding(java.lang.String)
	 */
	public void setCharacterEncoding(String charset) {
	}

	/**
	 * Ignored.
	 * @see javax.servlet.ServletResponse#setContentLength(int)
	 */
	public void setContentLength(int len) {
	}

	/**
	 * Ignored.
	 * @see javax.servlet.ServletResponse#setContentType(java.lang.String)
	 */
	public void setContentType(String type) {
	}

	/**
	 * @see javax.servlet.ServletResponse#setBufferSize(int)
	 */
	public void setBufferSize(int size) {
		core.setBufferSize(size);
	}

	/**
	 * @see javax.servlet.ServletResponse#getBufferSize()
	 */
	public int getBufferSize() {
		return core.getBufferSize();
	}

	/**
	 * @see javax.servlet.ServletResponse#flushBuffer()
	 */
	public void flushBuffer() throws IOException {
		if (writer != null) {
			writer.flush();
		}
		core.flushBuffer();
	}

	/**
	 * @see javax.servlet.ServletResponse#resetBuffer()
	 */
	public void resetBuffer() {
		core.resetBuffer();
	}

	/**
	 * @see javax.servlet.ServletResponse#isCommitted()
	 */
	public boolean isCommitted() {
		return core.isCommitted();
	}

	/**
	 * The include has flushed core before, so a committed core throws IllegalStateException
	 * here as the Servlet API asks.
	 * @see javax.servlet.ServletResponse#reset()
	 */
	public void reset() {
		core.reset();
	}

	/**
	 * Ignored.
	 * @see javax.servlet.ServletResponse#setLocale(java.util.Locale)
	 */
	public void setLocale(Locale loc) {
	}

	/**
	 * @see javax.servlet.ServletResponse#getLocale()
	 */
	public Locale getLocale() {
		return core.getLocale();
	}
}
