/*
 * Stand-in for the maker's utility library: com.zalnoren.util.io.CharacterReader.
 */
package com.zalnoren.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Reads characters from a byte stream in a named charset. Without a charset, or with one the
 * Java runtime does not know, ISO-8859-1 is used, the default of HTTP bodies.
 */
public class CharacterReader extends Reader {

	private static final String DEFAULT = "ISO-8859-1";

	private Reader in;

	public CharacterReader(InputStream is) {
		this(is, null);
	}

	public CharacterReader(InputStream is, String charset) {
		Charset cs = null;
		if (charset != null) {
			try {
				cs = Charset.forName(charset.trim());
			} catch (RuntimeException e) {
				// illegal or unsupported name
			}
		}
		in = new InputStreamReader(is, (cs != null) ? cs : Charset.forName(DEFAULT));
	}

	public int read() throws IOException {
		return in.read();
	}

	public int read(char[] cbuf, int off, int len) throws IOException {
		return in.read(cbuf, off, len);
	}

	public boolean ready() throws IOException {
		return in.ready();
	}

	public void close() throws IOException {
		in.close();
	}
}
