/*
 * Stand-in for the maker's utility library: com.zalnoren.util.encode.Base64.
 */
package com.zalnoren.util.encode;

/**
 * Base64 (RFC 2045 alphabet) over byte arrays, done by java.util.Base64.
 */
public final class Base64 {

	private static final byte[] CRLF = new byte[] {'\r', '\n'};

	private Base64() {
	}

	/**
	 * @param lineLength the most characters per line, lines ending with CRLF; 0 or less, or a
	 * length such as Integer.MAX_VALUE, gives a single line
	 */
	public static byte[] encode(byte[] data, int lineLength) {
		if (lineLength <= 0 || lineLength == Integer.MAX_VALUE) {
			return java.util.Base64.getEncoder().encode(data);
		}
		return java.util.Base64.getMimeEncoder(lineLength, CRLF).encode(data);
	}

	/**
	 * Characters outside the alphabet, such as line breaks, are skipped.
	 * @throws IllegalArgumentException if the data is no Base64
	 */
	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
