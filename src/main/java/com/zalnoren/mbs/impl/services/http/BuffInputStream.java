/*
 * Serves reads from an array filled from the wrapped stream, plus one pushed-back value that the
 * next read returns first. In unread, -2 marks "nothing pushed back", so a pushed-back -1 replays
 * end of stream.
 */
package com.zalnoren.mbs.impl.services.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered input stream over a socket or caller stream, with one byte of push back for the
 * header parser.
 */
class BuffInputStream extends InputStream {
	private InputStream in;
	private byte[] buf;
	private int pos;
	private int count;
	private int unread = -2;

	BuffInputStream(InputStream in, int size) {
		this.in = in;
		// A size of zero or less falls back to 1024.
		buf = new byte[size > 0 ? size : 1024];
	}

	private boolean fill() throws IOException {
		pos = 0;
		count = in.read(buf, 0, buf.length);
		// A read of 0 or -1 leaves the buffer empty, so the caller returns -1.
		if (count <= 0) {
			count = 0;
			return false;
		}
		return true;
	}

	public int read() throws IOException {
		if (unread != -2) {
			int b = unread;
			unread = -2;
			return b;
		}
		if (pos >= count && !fill()) return -1;
		return buf[pos++] & 0xFF;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) return 0;
		int n = 0;
		if (unread != -2) {
			if (unread == -1) {
				unread = -2;
				return -1;
			}
			b[off++] = (byte) unread;
			unread = -2;
			len--;
			n = 1;
			// After the pushed-back byte, returns at once instead of blocking when nothing is
			// buffered or available.
			if (len == 0 || pos >= count && in.available() <= 0) return n;
		}
		if (pos >= count && !fill()) return n > 0 ? n : -1;
		int k = Math.min(len, count - pos);
		System.arraycopy(buf, pos, b, off, k);
		pos += k;
		return n + k;
	}

	/** Pushes one byte back; the next read returns it. */
	void unread(int b) {
		unread = b;
	}

	public int available() throws IOException {
		// Counts the pushed-back value only when it is a real byte, not -1.
		return (unread >= 0 ? 1 : 0) + (count - pos) + in.available();
	}

	public void close() throws IOException {
		in.close();
	}
}
