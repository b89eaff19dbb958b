package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.pool.ObjectPool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.security.Key;

import javax.servlet.ServletInputStream;

/**
 * A request read from a connection. One instance serves every request of a connection: each
 * handleRequest call clears what the previous request left and reads the next one. Instances
 * come from a pool and go back through release().
 */
public class Request {
	/** The method, such as GET. Null when the client closed the connection. */
	Buffer command;
	/** The version token of the request line, such as HTTP/1.1. */
	Buffer httpVersion;
	/** The raw bytes after the '?' of the URI, or null without a query. */
	Buffer queryBytes;
	/** The request headers, by lower-case name. */
	MessageHeaders headers;
	/** The stream the requests are read from. */
	BuffInputStream instr;
	/** The decoded URI path, without query and session id. */
	String requestURI;
	/** The query as a String, or null. */
	String query;
	/** Description of the connection for the log, may be null. */
	String conn;
	/** The part of the path after the alias, or null. */
	String pathInfo;
	/** The path part of the URI ("/a/b" for both "/a/b" and "http://host/a/b"). */
	String absolutePath;
	/** The session id given in the URL, later replaced by the one from the cookie. */
	String requestedSessionId;
	/** 0 for HTTP/1.0, 1 for HTTP/1.1. */
	int version;
	/** The tick at which the request line was read, when time watching is on. */
	long start;
	boolean isSecure;
	/** Set once the body has been read or drained. */
	boolean contentsRead;
	/** The key for encrypted session cookies, derived from the client address. */
	Key key;
	/** The resource URL found while matching the alias, or null. */
	URL url;
	/** The registration that serves the request, or null for a 404. */
	AliasPropertiesImpl aliasProps;
	ServerManager sman;
	/** The server that accepted the connection, or null for HttpHelper requests. */
	Server server;
	Socket socket;

	/** The body stream of the current request, made by getProperStream. */
	private BodyInputStream body;

	private static ObjectPool pool = new ObjectPool(Request.class, 4, 2, 0);

	/**
	 * A request for a connection accepted by a server. The server may be null, and setServerManager
	 * must then be called.
	 */
	static Request getInstance(Server server, Socket socket, String conn) throws IOException {
		BuffInputStream in = new BuffInputStream(socket.getInputStream(), HttpConstants.REQ_BUFFER_SIZE);
		Request r = getInstance(in);
		r.server = server;
		r.socket = socket;
		r.conn = conn;
		if (server != null) {
			r.sman = server.sman;
			r.isSecure = server.isSecure;
		}
		return r;
	}

	/**
	 * A request read from a caller's stream (HttpHelper.process).
	 */
	static Request getInstance(InputStream is, ServerManager sman) {
		Request r = getInstance(new BuffInputStream(is, HttpConstants.REQ_BUFFER_SIZE));
		r.sman = sman;
		return r;
	}

	/**
	 * A request given as raw bytes (HttpHelper.getHttpOutput).
	 */
	static Request getInstance(byte[] request, ServerManager sman) {
		return getInstance(new ByteArrayInputStream(request), sman);
	}

	private static Request getInstance(BuffInputStream in) {
		Request r = (Request) pool.getObject();
		r.instr = in;
		r.headers = (MessageHeaders) MessageHeaders.headersPool.getObject();
		return r;
	}

	void setServerManager(ServerManager sman) {
		this.sman = sman;
	}

	/**
	 * Reads the next request line and headers and finds the registration for the path. When the
	 * client has closed the connection, command stays null and nothing else is read.
	 * @throws HttpException for a request that cannot be served, with the status to answer.
	 */
	void handleRequest() throws HttpException, IOException {
		clearRequest();
		try {
			Utils.readRequestLine(instr, this);
		} catch (HttpException he) {
			// The error answer looks at the method (HEAD gets no body), so a request line broken
			// before its method was read gets an empty one.
			if (command == null) {
				command = Buffer.getSmallBuffer();
			}
			throw he;
		}
		if (command == null) {
			return;
		}
		Utils.readHeaders(instr, this);
		// HTTP/1.1 requires a Host header (RFC 2616, 14.23).
		if (version == 1 && !HttpConstants.noHostHeaderCheck && headers.get("host") == null) {
			throw new HttpException("No Host header in HTTP/1.1 request!", 400);
		}
		// absolutePath is the path also for absolute URIs. findMatch may change it (start and
		// update pages), so the path matched is kept here.
		String path = absolutePath;
		aliasProps = Utils.findMatch(path, this, null);
		if (aliasProps != null) {
			pathInfo = getPathInfo(aliasProps.alias, path);
		}
	}

	/**
	 * The path after the alias: "/servlet" and "/servlet/a/b" give "/a/b". It is null when the
	 * path is the alias itself, and for extension aliases such as "/*.do", whose servlet path is
	 * the whole URI (HttpServletRequestImpl.getServletPath). For the root alias "/" the whole path
	 * is the path info, as in Utils.findMatch.
	 */
	private static String getPathInfo(String alias, String path) {
		if (alias == null || path == null || alias.indexOf("*.") > -1 || path.equals(alias)) {
			return null;
		}
		if (alias.equals("/")) {
			return path;
		}
		if (path.startsWith(alias) && path.length() > alias.length()) {
			return path.substring(alias.length());
		}
		return null;
	}

	/**
	 * Drops what the previous request of the connection left. The connection's own state
	 * (stream, socket, server, manager, security, key) stays.
	 */
	private void clearRequest() {
		if (command != null) {
			command.freeBuffer();
			command = null;
		}
		if (httpVersion != null) {
			httpVersion.freeBuffer();
			httpVersion = null;
		}
		if (queryBytes != null) {
			queryBytes.freeBuffer();
			queryBytes = null;
		}
		if (headers != null) {
			headers.clear();
		}
		requestURI = null;
		query = null;
		pathInfo = null;
		absolutePath = null;
		requestedSessionId = null;
		version = 0;
		start = 0;
		contentsRead = false;
		url = null;
		aliasProps = null;
		body = null;
	}

	/**
	 * The body of the current request: content-length bytes, or the decoded data of a chunked
	 * transfer-encoding. Every call for the same request returns the same stream. Closing it
	 * leaves the connection open.
	 */
	ServletInputStream getProperStream() {
		if (body == null) {
			body = new BodyInputStream();
		}
		return body;
	}

	boolean hasBody() {
		return getContentLength() > 0 || isChunked();
	}

	/**
	 * @return the content-length header, or -1 when it is absent or not a number.
	 */
	int getContentLength() {
		return headers.getIntHeaderInternal("content-length");
	}

	private boolean isChunked() {
		String te = (String) headers.get("transfer-encoding");
		return te != null && te.toLowerCase().indexOf("chunked") > -1;
	}

	/**
	 * @return true when the accept-encoding header names gzip.
	 */
	boolean isCompressionSupported() {
		String ae = (String) headers.get("accept-encoding");
		return ae != null && ae.toLowerCase().indexOf("gzip") > -1;
	}

	/**
	 * The ServletContextImpl of the registration's HttpContext.
	 * @return the context, or null when no registration serves the request.
	 */
	ServletContextImpl getServletContext() {
		if (aliasProps == null || sman == null || sman.factory == null) {
			return null;
		}
		return sman.factory.getServletContext(aliasProps.httpCtx);
	}

	/**
	 * Frees the buffers and headers and returns the instance to the pool. The stream and socket
	 * are not closed: their owner (ThreadProcess or the HttpHelper caller) closes them. A second
	 * call does nothing.
	 */
	void release() {
		if (headers == null) {
			return;
		}
		clearRequest();
		headers.release();
		headers = null;
		instr = null;
		conn = null;
		isSecure = false;
		key = null;
		sman = null;
		server = null;
		socket = null;
		pool.releaseObject(this);
	}

	/**
	 * The request body over instr. For content-length, remaining counts the body bytes left; for
	 * chunked, the bytes left in the current chunk, the next chunk header being read when it
	 * reaches 0. A chunk of size 0 ends the body, after its trailer lines are skipped.
	 */
	private final class BodyInputStream extends ServletInputStream {
		private boolean chunked;
		private int remaining;
		private boolean eof;
		// A chunk has been read, so its CRLF comes before the next chunk header.
		private boolean afterChunk;

		BodyInputStream() {
			chunked = isChunked();
			if (!chunked) {
				remaining = getContentLength();
				if (remaining <= 0) {
					remaining = 0;
					eof = true;
				}
			}
		}

		public int read() throws IOException {
			if (!hasData()) {
				return -1;
			}
			int b = instr.read();
			if (b == -1) {
				// The connection ended inside the body.
				eof = true;
				return -1;
			}
			remaining--;
			return b;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			if (!hasData()) {
				return -1;
			}
			int n = instr.read(b, off, Math.min(len, remaining));
			if (n <= 0) {
				eof = true;
				return -1;
			}
			remaining -= n;
			return n;
		}

		/**
		 * Body bytes readable without blocking. Between chunks, 1 tells that the next chunk header
		 * has arrived, so a read or skip will not block for it.
		 */
		public int available() throws IOException {
			if (eof) {
				return 0;
			}
			int avail = instr.available();
			if (remaining > 0) {
				return Math.min(avail, remaining);
			}
			return (chunked && avail > 0) ? 1 : 0;
		}

		/**
		 * The stream belongs to the connection, so closing it only ends this body.
		 */
		public void close() {
		}

		/**
		 * @return false at the end of the body.
		 */
		private boolean hasData() throws IOException {
			if (eof) {
				return false;
			}
			if (remaining > 0) {
				return true;
			}
			if (!chunked) {
				eof = true;
				return false;
			}
			if (afterChunk) {
				readLineEnd();
			}
			remaining = readChunkSize();
			afterChunk = true;
			if (remaining == 0) {
				skipTrailer();
				eof = true;
				return false;
			}
			return true;
		}

		/**
		 * Reads a chunk header line: hex digits, then optional ";extensions", up to LF.
		 */
		private int readChunkSize() throws IOException {
			// Seven digits at most keep the size a positive int.
			byte[] digits = new byte[7];
			int len = 0;
			boolean ext = false;
			int c;
			// a header that fails to read ends the body
			eof = true;
			while ((c = instr.read()) != '\n') {
				if (c == -1) {
					throw new IOException("End of stream in chunk header!");
				}
				if (ext || c == '\r') {
					continue;
				}
				if (c == ';' || c == ' ' || c == '\t') {
					ext = true;
					continue;
				}
				if (len == digits.length) {
					throw new IOException("Bad chunk size!");
				}
				digits[len++] = (byte) c;
			}
			if (len == 0) {
				throw new IOException("No chunk size!");
			}
			int size = Utils.hexToInt(digits, len);
			eof = false;
			return size;
		}

		/**
		 * Reads the CRLF (or bare LF) that ends the data of a chunk.
		 */
		private void readLineEnd() throws IOException {
			int c = instr.read();
			if (c == '\r') {
				c = instr.read();
			}
			if (c != '\n') {
				eof = true;
				throw new IOException("No CRLF after chunk data!");
			}
		}

		/**
		 * Skips the trailer header lines after the last chunk, up to and including the empty line.
		 */
		private void skipTrailer() throws IOException {
			int lineLen = 0;
			int c;
			while ((c = instr.read()) != -1) {
				if (c == '\n') {
					if (lineLen == 0) {
						return;
					}
					lineLen = 0;
				} else if (c != '\r') {
					lineLen++;
				}
			}
		}
	}
}
