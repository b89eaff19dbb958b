package com.zalnoren.mbs.impl.services.http;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Growable byte buffer. Buffers of the small and the big size are kept in pools and go back
 * there through freeBuffer; buffers of other sizes are simply dropped.
 */
class Buffer {
	static final int SMALL_SIZE = 256;
	static final int BIG_SIZE = 4096;

	private static Vector smallPool = new Vector(10);
	private static Vector bigPool = new Vector(10);

	byte[] buff;
	int len;
	// SMALL_SIZE or BIG_SIZE for a pooled buffer, 0 otherwise
	private int poolSize;

	private Buffer(int size, int poolSize) {
		buff = new byte[size];
		this.poolSize = poolSize;
	}

	private static Buffer fromPool(Vector pool, int size) {
		synchronized (pool) {
			int n = pool.size();
			if (n > 0) {
				Buffer b = (Buffer) pool.elementAt(n - 1);
				pool.removeElementAt(n - 1);
				return b;
			}
		}
		return new Buffer(size, size);
	}

	static Buffer getBuffer(int size) {
		if (size <= SMALL_SIZE) return getSmallBuffer();
		if (size <= BIG_SIZE) return getBigBuffer();
		return new Buffer(size, 0);
	}

	static Buffer getSmallBuffer() {
		return fromPool(smallPool, SMALL_SIZE);
	}

	static Buffer getBigBuffer() {
		return fromPool(bigPool, BIG_SIZE);
	}

	/** Empties both pools. */
	static void clear() {
		smallPool.removeAllElements();
		bigPool.removeAllElements();
	}

	void freeBuffer() {
		len = 0;
		// An expanded buffer no longer fits its pool.
		if (poolSize == 0 || buff.length != poolSize) return;
		Vector pool = (poolSize == SMALL_SIZE) ? smallPool : bigPool;
		synchronized (pool) {
			if (!pool.contains(this)) pool.addElement(this);
		}
	}

	/** Doubles the array, keeping the first len bytes. */
	void expand() {
		byte[] tmp = new byte[buff.length * 2];
		System.arraycopy(buff, 0, tmp, 0, len);
		buff = tmp;
	}

	String getString() {
		try {
			return new String(buff, 0, len, "ISO8859_1");
		} catch (UnsupportedEncodingException e) {
			return new String(buff, 0, len);
		}
	}

	String getString(String charset) throws UnsupportedEncodingException {
		return new String(buff, 0, len, charset);
	}
}
