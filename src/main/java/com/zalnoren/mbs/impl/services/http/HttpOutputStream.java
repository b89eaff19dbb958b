package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.pool.ObjectPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;

/**
 * The body stream of a Response, pooled. Body bytes are kept in a buffer of RESP_BUFFER_SIZE
 * bytes (or Response.bufferSize when bigger). The first time the buffer goes out (it is full,
 * flush() is called, or the response is finished) the status line and headers are written
 * through Response.writeStatusLineAndHeaders and the response counts as committed; that call
 * also decides whether the body is chunked and whether it is gzipped.
 * <p>
 * Framing: when chunked, each piece of body leaves as "&lt;hex size&gt;CRLF&lt;bytes&gt;CRLF"
 * and writeLastChunk() ends the body with "0" CRLF CRLF. When gzipped, the body bytes pass through
 * a deflater in gzip format first; toFinishGzip set before a flush writes the gzip trailer.
 * <p>
 * closed set means writes and flushes are ignored: Response.finish sets it after the last flush,
 * and Response.resetBuffer sets it for a moment to throw away what the writer still holds.
 * Nothing of the body leaves for a HEAD request, and no more than Response.contentLength
 * bytes leave when a length is set, so the framing of a persistent connection stays intact.
 */
public class HttpOutputStream extends ServletOutputStream {

	private static ObjectPool pool = new ObjectPool(HttpOutputStream.class, 4, 2, 0);

	/** CRLF after a chunk's data, set up by init(). */
	private static byte[] CRLF;
	/** The last chunk and the empty trailer, set up by init(). */
	private static byte[] LAST_CHUNK;

	/** The body is sent in chunks. Decided by Response.writeStatusLineAndHeaders. */
	boolean chunked = false;
	/** Writes and flushes are ignored. */
	boolean closed = false;
	/** The next flush is the last one: a gzip body gets its trailer. */
	boolean toFinishGzip = false;

	private OutputStream out;
	private Response response;

	private byte[] buf;
	private int count;

	/** Application bytes taken so far (buffered or sent), checked against contentLength. */
	private int written;

	private boolean headersWritten;
	private boolean lastChunkWritten;
	/** closeIt() has run: the target stream is closed. */
	private boolean targetClosed;
	/** HEAD request: headers only. */
	private boolean noBody;

	private boolean compression;
	private GZIPOutputStream gzip;
	private boolean gzipFinished;
	/** Collects what the deflater produces until it is sent. */
	private ByteArrayOutputStream zbuf;

	/** Chunk size line: the hex digits end at index 31, CRLF follows at 32 and 33. */
	private byte[] hex = new byte[34];

	private HttpOutputStream() {
	}

	/**
	 * Sets up the constant chunk framing bytes. Called before chunked output starts; calling it
	 * again does nothing.
	 */
	static synchronized void init() {
		if (LAST_CHUNK == null) {
			CRLF = Utils.asciiGetBytes("\r\n");
			LAST_CHUNK = Utils.asciiGetBytes("0\r\n\r\n");
		}
	}

	/**
	 * @param out the target: a socket's stream, the caller's stream or a ByteArrayOutputStream.
	 * @param response the response whose status line and headers precede the body.
	 */
	static HttpOutputStream getInstance(OutputStream out, Response response) {
		HttpOutputStream o = (HttpOutputStream) pool.getObject();
		o.out = out;
		o.response = response;
		o.closed = false;
		o.targetClosed = false;
		int size = (response.bufferSize > HttpConstants.RESP_BUFFER_SIZE)
				? response.bufferSize : HttpConstants.RESP_BUFFER_SIZE;
		if (o.buf == null || o.buf.length != size) {
			o.buf = new byte[size];
		}
		Request request = response.request;
		o.noBody = request != null && request.command != null
				&& Utils.compareByteArr(request.command, HttpConstants.HEAD, false);
		return o;
	}

	/**
	 * Returns the instance to the pool. A second call does nothing.
	 */
	void release() {
		if (response == null) {
			return;
		}
		if (gzip != null) {
			// ends the deflater; what it writes goes to zbuf, which is emptied below
			try {
				gzip.close();
			} catch (IOException ioe) {
			}
			gzip = null;
		}
		if (zbuf != null) {
			zbuf.reset();
		}
		out = null;
		response = null;
		count = 0;
		written = 0;
		chunked = false;
		toFinishGzip = false;
		headersWritten = false;
		lastChunkWritten = false;
		// a reference kept past the request can no longer write
		closed = true;
		targetClosed = true;
		noBody = false;
		compression = false;
		gzipFinished = false;
		pool.releaseObject(this);
	}

	/**
	 * Turns gzip on for the body. Called by Response.writeStatusLineAndHeaders before any body
	 * byte has left.
	 */
	void setCompression(boolean on) throws IOException {
		compression = on;
		if (on && gzip == null) {
			if (zbuf == null) {
				zbuf = new ByteArrayOutputStream(512);
			}
			// the sync flush makes flush() send everything compressed so far
			gzip = new GZIPOutputStream(zbuf, 512, true);
			gzipFinished = false;
		}
	}

	/**
	 * Resizes the buffer, keeping the bytes it holds.
	 */
	void setBufferSize(int size) {
		if (size <= 0 || size == buf.length) {
			return;
		}
		byte[] tmp = new byte[(size > count) ? size : count];
		System.arraycopy(buf, 0, tmp, 0, count);
		buf = tmp;
	}

	/**
	 * Drops the buffered bytes that have not left yet. Whatever was already sent stays sent.
	 */
	void reset() {
		written -= count;
		if (written < 0) {
			written = 0;
		}
		count = 0;
	}

	/**
	 * @return the in-memory target (Response.getHttpOutput), or null when the target is a
	 * socket or a caller's stream.
	 */
	ByteArrayOutputStream getOutput() {
		return (out instanceof ByteArrayOutputStream) ? (ByteArrayOutputStream) out : null;
	}

	public void write(int b) throws IOException {
		if (closed || targetClosed || allowed(1) == 0) {
			return;
		}
		if (count >= buf.length) {
			flushBuffer(false, false);
		}
		buf[count++] = (byte) b;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (closed || targetClosed) {
			return;
		}
		if (off < 0 || len < 0 || off + len > b.length) {
			throw new IndexOutOfBoundsException();
		}
		len = allowed(len);
		if (len == 0) {
			return;
		}
		if (len > buf.length - count) {
			flushBuffer(false, false);
			if (len >= buf.length) {
				// too big for the buffer: straight out after what was buffered
				writeBody(b, off, len);
				return;
			}
		}
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	/**
	 * Sends the buffered bytes, the status line and headers first if they have not left yet.
	 * With toFinishGzip set this is the last flush, and a gzip body gets its trailer.
	 */
	public void flush() throws IOException {
		if (closed || targetClosed) {
			return;
		}
		flushBuffer(toFinishGzip, true);
		out.flush();
	}

	/**
	 * What an application's close() means: the body is complete and later writes are ignored.
	 * The target stream stays open for the next request on the connection. During an include
	 * (ignore mode) the including servlet still writes, so the stream is only flushed.
	 */
	public void close() throws IOException {
		if (closed || targetClosed) {
			return;
		}
		if (response.ignoreMode) {
			flush();
			return;
		}
		toFinishGzip = true;
		flush();
		closed = true;
	}

	/**
	 * Ends a chunked body with the last chunk, once. The status line and headers are written
	 * first if nothing has been sent yet, and an unfinished gzip body gets its trailer before
	 * the last chunk.
	 */
	void writeLastChunk() throws IOException {
		if (targetClosed) {
			return;
		}
		flushBuffer(true, true);
		if (chunked && !lastChunkWritten && !noBody) {
			out.write(LAST_CHUNK);
		}
		lastChunkWritten = true;
		out.flush();
	}

	/**
	 * Sends what is still buffered when the response has already started, then closes the
	 * target stream (and so the socket behind it). A second call does nothing.
	 */
	void closeIt() throws IOException {
		if (targetClosed) {
			return;
		}
		try {
			if (!closed && headersWritten && out != null) {
				flushBuffer(false, true);
				out.flush();
			}
		} finally {
			targetClosed = true;
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * @return how many of len application bytes may still be taken: all of them unless a
	 * content length is set and would be exceeded.
	 */
	private int allowed(int len) {
		int cl = response.contentLength;
		if (cl >= 0 && written + len > cl) {
			len = (cl > written) ? cl - written : 0;
		}
		written += len;
		return len;
	}

	/**
	 * @param last this is the final flush: the gzip trailer is written.
	 * @param explicit flush() was called: a gzip body sends all it has compressed so far.
	 */
	private void flushBuffer(boolean last, boolean explicit) throws IOException {
		if (!headersWritten) {
			commit(last);
		}
		if (count > 0) {
			int n = count;
			count = 0;
			writeBody(buf, 0, n);
		}
		if (compression && gzip != null && !gzipFinished) {
			if (last) {
				gzip.finish();
				gzipFinished = true;
				sendCompressed();
			} else if (explicit) {
				gzip.flush();
				sendCompressed();
			}
		}
	}

	/**
	 * Writes the status line and headers. The response is committed from here on, also when
	 * the write fails, since part of it may have reached the client.
	 */
	private void commit(boolean last) throws IOException {
		headersWritten = true;
		response.headersCommitted = true;
		response.committed = true;
		// An empty body that the application never wrote to gets "content-length: 0", so that
		// the client of a persistent connection can tell where the response ends; an empty body
		// is not worth compressing either.
		if (last && count == 0 && !response.streamGot && !response.writerGot && !noBody
				&& response.status != 204 && response.status != 304
				&& response.headers.get("content-length") == null
				&& response.headers.get("transfer-encoding") == null) {
			response.hasCompressionSupport = false;
			response.setContentLength(0);
		}
		response.writeStatusLineAndHeaders(out);
	}

	/**
	 * Sends body bytes after the headers: through the deflater when gzipped, else as they are.
	 */
	private void writeBody(byte[] b, int off, int len) throws IOException {
		if (len == 0 || noBody) {
			return;
		}
		if (compression && gzip != null) {
			if (gzipFinished) {
				// nothing may follow the gzip trailer
				return;
			}
			gzip.write(b, off, len);
			// what the deflater produced goes out once it fills a buffer, the rest at the
			// next flush
			if (zbuf.size() >= buf.length) {
				sendCompressed();
			}
		} else {
			writeData(b, off, len);
		}
	}

	/**
	 * Sends what the deflater has produced so far, as one chunk when chunked.
	 */
	private void sendCompressed() throws IOException {
		int n = zbuf.size();
		if (n > 0 && !noBody) {
			if (chunked) {
				writeChunkSize(n);
				zbuf.writeTo(out);
				out.write(CRLF);
			} else {
				zbuf.writeTo(out);
			}
		}
		zbuf.reset();
	}

	/**
	 * Writes bytes to the target, as one chunk when chunked.
	 */
	private void writeData(byte[] b, int off, int len) throws IOException {
		if (len == 0 || noBody) {
			return;
		}
		if (chunked) {
			writeChunkSize(len);
			out.write(b, off, len);
			out.write(CRLF);
		} else {
			out.write(b, off, len);
		}
	}

	/**
	 * Writes the chunk size line: the size in hex and CRLF.
	 */
	private void writeChunkSize(int size) throws IOException {
		int start = Utils.intelligentHex(size, hex);
		hex[32] = '\r';
		hex[33] = '\n';
		out.write(hex, start, 34 - start);
	}
}
