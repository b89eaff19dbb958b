package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletInputStream;

import org.osgi.service.http.HttpContext;

/**
 * HTTP service Utils.
 */
class Utils {
	private static final int SP = 0x20;

	private static final int HT = 0x09;

	private static final int CR = 0x0D;

	private static final int LF = 0x0A;

	private static final int SPHT = 0x0149;

	private static final int CRLF = 0x051E;

	/**
	 * SPHT, CRLF and HEADERS_END are mode selectors for readToken and skipBytes, compared only by
	 * identity. They must stay distinct from each other and from every byte value read() can
	 * return.
	 */
	private static final int HEADERS_END = 0x08DEBE;

	protected static byte[] asciiGetBytes(String str) {
		int size = str.length();
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			// Only the low eight bits of each char are kept, so characters above 0xFF lose bits.
			bytes[i] = (byte) str.charAt(i);
		}
		return bytes;
	}

	protected static void asciiGetBytes(String str, Buffer b) {
		int size = str.length();
		// Four bytes of slack are required beyond the string itself before writing.
		while (b.len + size + 4 > b.buff.length) {
			b.expand();
		}
		for (int i = 0; i < size; i++) {
			b.buff[b.len++] = (byte) str.charAt(i);
		}
	}

	protected static void asciiGetBytes0(String str, Buffer b) {
		int size = str.length();
		int reserve = 0;

		// make sure the buffer has room for the whole string
		while ((reserve = b.buff.length - (b.len + size + 4)) <= 0) {
			// expand the buffer if needed
			b.expand();
		}
		for (int i = 0; i < size; i++) {
			byte bi = (byte) str.charAt(i);
			// A CR with a character after it is written with that character followed by a space,
			// and an LF gets a space after it. Line breaks inside the text thus become
			// continuation lines: "a\nb" gives "a\n b".
			if (bi == CR && i < size - 1) {
				if (reserve < 1) {
					// expand the buffer if needed
					b.expand();
					// calculate again
					reserve = b.buff.length - (b.len + size + 4 + i);
				}
				// add cr
				b.buff[b.len++] = CR;
				// add char after cr
				b.buff[b.len++] = (byte) str.charAt(++i);
				// add space
				b.buff[b.len++] = SP;
				reserve--;
			} else if (bi == LF) {
				if (reserve < 1) {
					// expand the buffer if needed
					b.expand();
					// calculate again
					reserve = b.buff.length - (b.len + size + 4 + i);
				}
				// replace lf with lf sp
				// add lf
				b.buff[b.len++] = LF;
				// add space
				b.buff[b.len++] = SP;
				reserve--;
			} else {
				b.buff[b.len++] = bi;
			}
		}
	}

	protected static void readRequestLine(InputStream instr, Request request)
			throws HttpException, IOException {
		if (HttpActivator.LOG_DEBUG) {
			HttpActivator.log.debug(NLS.fmt(
					"[HTTP] Read new request line {0}", request.conn), null);
		}

		// receive command
		request.command = readToken(instr, null, CRLF, SPHT);

		// if readingToken null, the connection's been dropped
		if (request.command == null) {
			// no need to close and release the connection, it's done automatically
			return;
		}
		if (HttpActivator.toTimeWatch) {
			request.start = Time.getTick();
		}

		// receive URI
		Buffer requestURIBytes = readToken(instr, null, SPHT, SPHT);
		if (requestURIBytes == null) {
			throw new HttpException(NLS.fmt(
					"No URI read in request. Command read: {0}", request.command
							.getString()), 400);
		}

		int i = 0;
		// The URI is split at the first '?'. The path part is hex-decoded. The query keeps its raw
		// bytes in queryBytes for parseQueryString, with only a string copy made here.
		while (i < requestURIBytes.len) {
			if (requestURIBytes.buff[i] != '?') {
				i++;
				continue;
			}

			request.requestURI = Utils.decodeHex(requestURIBytes, 0, i, false,
					null);
			request.queryBytes = Buffer
					.getBuffer(requestURIBytes.len - i);
			// skip the '?'
			i++;
			System.arraycopy(requestURIBytes.buff, i, request.queryBytes.buff,
					0, requestURIBytes.len - i);
			request.queryBytes.len = requestURIBytes.len - i;
			requestURIBytes.len = i - 1;
			request.query = request.queryBytes
					.getString(HttpConstants.charEncoding);
			break;
		}
		if (request.requestURI == null) {
			request.requestURI = Utils.decodeHex(requestURIBytes, false, null);
		}

		// Slashes are collapsed before the session id is cut and before aliases are matched, so
		// "//a" and "/a" resolve alike.
		request.requestURI = fixURL(request.requestURI);
		int k = request.requestURI.indexOf(HttpConstants.JSESSIONID_L);
		if (k > -1) {
			// Everything after the JSESSIONID_L marker becomes the requested session id and is
			// removed from the URI.
			request.requestedSessionId = request.requestURI
					.substring(k + HttpConstants.JSESSIONID_L.length());
			request.requestURI = request.requestURI.substring(0, k);
		}

		// A URI not starting with '/' must be absolute with an http or https scheme, or
		// parseAbsoluteURI rejects it with 400.
		if (request.requestURI.indexOf('/') != 0) {
			parseAbsoluteURI(request, request.requestURI);
		} else {
			request.absolutePath = request.requestURI;
		}

		// receive HTTP version
		request.httpVersion = readToken(instr, null, SPHT, CRLF);
		// The version token ends the line and is matched ignoring case. Only HTTP1_1 sets version
		// 1; anything other than HTTP1_1 or HTTP1_0 is a 400.
		if (Utils.compareByteArr(request.httpVersion, HttpConstants.HTTP1_1,
				true)) {
			request.version = 1;
		}
		if ((request.version != 1)
				&& (!Utils.compareByteArr(request.httpVersion,
						HttpConstants.HTTP1_0, true))) {
			throw new HttpException(NLS.fmt(
					"Unsupported HTTP Protocol Version: {0}", request.httpVersion
							.getString()), 400);
		}
		if (HttpActivator.LOG_DEBUG) {
			HttpActivator.log
					.debug(
							NLS
									.fmt(
											"[HTTP] Request line - command={0}, uri={1}, query={2}, version={3}, connection={4}",
											new Object[] {
													request.command
															.getString(),
													request.requestURI,
													request.query,
													request.httpVersion
															.getString(),
													request.conn }), null);
		}
	}

	/**
	 * If token starts and ends with "" removes quotes
	 * 
	 * @param token
	 * @return the token without quotes
	 */
	protected static String removeQuotes(String token) {
		if (token == null) {
			return null;
		}
		// Only one enclosing pair of double quotes is stripped. Inner quotes stay.
		if (token.startsWith("\"") && token.endsWith("\"")) {
			return token.substring(1, token.length() - 1);
		}
		return token;
	}

	/**
	 * SPECIALS and CODE are parallel arrays: the index returned by findSpecialMatch selects the
	 * entity.
	 */
	private static char[] SPECIALS = {'<', '>', '&', '\"', '\'', '\\' };

	// 3C Less-than sign
	// 3E Greater-than sign
	// 26 Ampersand
	// 22 Quotation mark
	// 27 \' = apostrophe (&#39;)
	// 5C Backslash (&#92;)
	private static String[] CODE = {"&lt;", "&gt;", "&amp;", "&quot;",
			"&#39;", "&#92;"};

	private static int findSpecialMatch(char c) {
		for (int i = 0; i < SPECIALS.length; i++) {
			if (c == SPECIALS[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Escapes the provided uri.
	 * 
	 * @param uri -
	 *            uri to escape.
	 * @return escaped uri.
	 */
	protected static String escape(String uri) {
		if (uri == null) {
			return null;
		}
		int index = -1;
		int length = uri.length();
		int i = 0;
		// The first scan finds the first special character. If there is none, the same string is
		// returned without copying. "a<b" gives "a&lt;b".
		for (; i < length && (index = findSpecialMatch(uri.charAt(i))) <= -1; i++)
			;
		if (index == -1) {
			return uri;
		}
		char[] chars = uri.toCharArray();
		StringBuffer sb = new StringBuffer(length * 2);
		sb.append(chars, 0, i);
		sb.append(CODE[index]);
		int off = i + 1;
		for (i = off; i < length; i++) {
			if ((index = findSpecialMatch(chars[i])) > -1) {
				sb.append(chars, off, i - off);
				off = i + 1;
				sb.append(CODE[index]);
			}
		}
		if (off < length) {
			sb.append(chars, off, length - off);
		}
		return sb.toString();
	}

	/**
	 * Make sure the checked URL is not malformed
	 * 
	 * @param absoluteURI
	 * @return The URL or corrected URL
	 */
	private static String fixURL(String absoluteURI) {
		int startPos = -1;
		if (absoluteURI.startsWith("http://")) {
			startPos = 7;
		} else {
			if (absoluteURI.startsWith("https://")) {
				startPos = 8;
			} else {
				startPos = 0;
			}
		}
		int slashIndex = absoluteURI.indexOf('/', startPos);
		if (slashIndex != -1) {
			int endCheck = absoluteURI.indexOf('?', slashIndex);
			if (endCheck == -1) {
				endCheck = absoluteURI.length();
			}
			StringBuffer b = new StringBuffer(absoluteURI.length());
			for (int i = slashIndex; i < endCheck; i++) {
				char currentChar = absoluteURI.charAt(i);
				if (currentChar != '/') {
					b.append(currentChar);
				} else {
					b.append(currentChar);
					while (currentChar == '/' && i < endCheck
							&& i + 1 != endCheck) {
						i++;
						currentChar = absoluteURI.charAt(i);
						if (currentChar != '/') {
							b.append(currentChar);
						}
					}
				}
			}
			if (endCheck < absoluteURI.length()) {
				b.append(absoluteURI.substring(endCheck));
			}
			absoluteURI = absoluteURI.substring(0, slashIndex) + b.toString();
		}
		return absoluteURI;
	}

	/**
	 * Parses absoluteURI string as "[http|https]://[server:[port]]/path". If
	 * the URI is a malformed URL, an exception is thrown. Note: Only URI's that
	 * are for the current server may be processed as the method does not
	 * currently support proxies.
	 * 
	 * @param absoluteURI
	 *            string to process
	 * @throws HttpException
	 *             On failure
	 */
	private static void parseAbsoluteURI(Request r, String absoluteURI)
			throws HttpException {

		int startPos = -1;
		if (absoluteURI.startsWith("http://")) {
			startPos = 7;
		} else {
			if (absoluteURI.startsWith("https://")) {
				startPos = 8;
			}
		}
		if (startPos == -1) {
			throw new HttpException(
					"Request URI must be either absolute uri or absolute path. Absolute path in URI must start with '/'![RFC 2396]",
					400);
		}

		// When the server is known, the scheme must agree with whether its port is secure. An http
		// URI on a secure server, or the reverse, is a 400.
		if (r.server != null) {
			if (startPos == 7 && r.server.isSecure
					|| startPos == 8
					&& !r.server.isSecure) {
				throw new HttpException(
						"Mismatched scheme in absolute URI and server port! Secure/Insecure scheme received at insecure/secure port!",
						400);
			}
		}

		// find absolute path
		int index = absoluteURI.indexOf('/', startPos);
		if (index == -1) {
			index = absoluteURI.indexOf('?', startPos);
		}

		// An authority with no path, or a path that is only a trailing '/', becomes "/".
		if (index == -1) {
			// No absolute path, set one - "/"
			r.absolutePath = "/";
		} else {
			if (index == absoluteURI.length() - 1) {
				// only last slash after authority
				r.absolutePath = "/";
			} else {
				r.absolutePath = absoluteURI.substring(index);
			}
		}
	}

	/**
	 * extract ascii bytes to int
	 */
	private static int asciiToInt(byte hex) throws IOException {
		// '0'..'9' map to 0..9, and 'A'..'F' and 'a'..'f' map to 10..15. For example 'B' (66)
		// minus 55 is 11.
		if (hex > 47 && hex < 58) {
			return hex - 48;
		}
		if (hex > 64 && hex < 71) {
			return hex - 55;
		}
		if (hex > 96 && hex < 103) {
			return hex - 87;
		}
		throw new IOException(NLS.fmt("Improper hex char: {0}", Integer
				.toString(hex)));
	}

	/**
	 * extract ascii bytes to int
	 */
	public static int hexToInt(byte[] num, int len) throws IOException {
		int res = 0;
		for (int i = 0; i < len; i++) {
			// Each digit shifts the result by four bits, so "1a" with len 2 gives 26. More than
			// eight digits shift out the high bits.
			res = res << 4 | asciiToInt(num[i]);
		}
		return res;
	}

	/**
	 * decodes a hex string
	 * 
	 * @throws IOException
	 */
	protected static final String decodeHex(Buffer src, boolean decodePlus,
			String charset) throws IOException {
		return decodeHex(src, 0, src.len, decodePlus, charset);
	}

	/**
	 * decodes a hex string up to a certain position
	 * 
	 * @param decodePlus -
	 *            should plus (+) be changed in space (sp) 0x20
	 * @throws IOException
	 */
	protected static final String decodeHex(Buffer src, int off, int len,
			boolean decodePlus, String charset) throws IOException {
		if (charset == null) {
			charset = HttpConstants.charEncoding;
		}
		byte[] bytesToDecode = null;
		int bytesToDecodeOff = 0;
		// A copy is made only once a '+' or '%' is met, so input without them is decoded straight
		// from src. len bytes always suffice because decoding never lengthens the data.
		for (int i = off; i < off + len; i++) {
			if (decodePlus && src.buff[i] == '+') {
				if (bytesToDecode == null) {
					bytesToDecode = new byte[len];
					System
							.arraycopy(src.buff, off, bytesToDecode, 0, i
									- off);
					bytesToDecodeOff = i - off;
				}
				bytesToDecode[bytesToDecodeOff++] = ' ';
			} else if (src.buff[i] == '%' && i < off + len - 2) {
				if (bytesToDecode == null) {
					bytesToDecode = new byte[len];
					System
							.arraycopy(src.buff, off, bytesToDecode, 0, i
									- off);
					bytesToDecodeOff = i - off;
				}
				byte hex1 = src.buff[++i];
				byte hex2 = src.buff[++i];
				bytesToDecode[bytesToDecodeOff++] = (byte) (asciiToInt(hex1)
						* 16 + asciiToInt(hex2));
			} else if (bytesToDecode != null) {
				bytesToDecode[bytesToDecodeOff++] = src.buff[i];
			}
		}
		return bytesToDecode == null ? new String(src.buff, off, len, charset)
				: new String(bytesToDecode, 0, bytesToDecodeOff, charset);
	}

	protected static void readHeaders(BuffInputStream instr, Request request)
			throws HttpException, IOException {
		Buffer headerName = Buffer.getSmallBuffer();
		Buffer headerValue = Buffer.getSmallBuffer();

		StringBuffer str = null;
		if (HttpActivator.LOG_DEBUG) {
			str = new StringBuffer();
		}
		try {
			// A blank line makes readToken return the reused buffer with len 0, which ends the
			// header block. Null means the stream ended.
			while (((headerName = readToken(instr, headerName, SPHT,
					HEADERS_END)) != null) && headerName.len > 0) {
				// headerName ends at ':', so the value starts after the colon and any spaces or
				// tabs.
				headerValue = readFoldedValue(instr, headerValue);
				if (HttpActivator.LOG_DEBUG) {
					str.append("  ").append(headerName.getString()).append(
							": ");
					if (headerValue != null) {
						str.append(headerValue.getString());
					}
					str.append("|\r\n");
				}
				request.headers.addHeader(headerName, headerValue);
				// Both buffers are reused for every header, so their lengths are reset here. The
				// bytes must already have been consumed by addHeader.
				headerName.len = 0;
				if (headerValue != null) {
					headerValue.len = 0;
				}
			}
		} finally {
			if (headerName != null) {
				headerName.freeBuffer();
			}
			if (headerValue != null) {
				headerValue.freeBuffer();
			}
		}
		if (HttpActivator.LOG_DEBUG) {
			HttpActivator.log.debug(NLS.fmt(
					"[HTTP] Request Headers - uri={0}, connection={1}, header=\"{2}\"",
					request.requestURI, request.conn, str), null);
		}
	}

	/**
	 * Returns the value of the requested content header parameter from the
	 * provided entity header. For example: <br>
	 * <br>
	 * Content-Type: <b>multipart/form-data;</b> boundary=---
	 * ---------------------------7d2297b404a4 <br>
	 * <br>
	 * getParamValue("multipart/form-data", "boundary=") will return
	 * "----------------------------7d2297b404a4"
	 * 
	 * @param header -
	 *            the desired header;
	 * @param paramName -
	 *            a content header parameter name.
	 * @return the value of the requested content header parameter
	 */
	protected static String getParamValue(String header, String paramName) {

		int i = header.indexOf(paramName);
		String value = null;
		if (i > -1) {
			i = header.indexOf('=', i);
			// At least two characters must follow '='. The value runs to the next ';' or the end,
			// then is trimmed and unquoted: "text/html; charset=utf-8" gives "utf-8".
			if (i > -1 && i < header.length() - 2) {
				int j = header.indexOf(';', i + 1);
				value = (j > -1 ? header.substring(i + 1, j) : header
						.substring(i + 1)).trim();
			}
		}
		return Utils.removeQuotes(value);
	}

	protected static String setParamValue(String header, String name,
			String value) {
		// The name is searched only after the first ';', so text in the media type itself is not
		// matched. "text/html; charset=a" with ("charset", "b") gives "text/html; charset=b".
		int semicolonIndex = header.indexOf(';');
		int nameIndex = semicolonIndex > -1 ? header
				.indexOf(name, semicolonIndex) : -1;
		if (nameIndex == -1) {
			return appendParamValue(header, name, value);
		}
		int equalsIndex = header.indexOf('=', nameIndex + name.length());
		int valueStartIndex = equalsIndex + 1;
		int valueEndIndex = header.indexOf(';', valueStartIndex);
		if (valueEndIndex == -1) {
			valueEndIndex = header.length();
		}
		StringBuffer result = new StringBuffer(header);
		result.replace(valueStartIndex, valueEndIndex, value);
		return result.toString();
	}

	private static String appendParamValue(String header, String name,
			String value) {
		StringBuffer result = new StringBuffer(header);
		result.append("; ").append(name).append("=").append(value);
		return result.toString();
	}

	/**
	 * compare a Buffer and a byte array, if ignoreCase is true, byte values of
	 * a are assumed to be upper case
	 */
	protected static boolean compareByteArr(Buffer arr1, byte[] arr2,
			boolean ignoreCase) {
		// Check length
		if (arr1.len != arr2.length) {
			return false;
		}

		// Compare bytes
		for (int i = 0; i < arr1.len; i++) {
			if (ignoreCase) {
				if (!equalsIgnoreCase(arr1.buff[i], arr2[i])) {
					return false;
				}
			} else {
				if (arr1.buff[i] != arr2[i]) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean equalsIgnoreCase(byte first, byte second) {
		if (first == second)
			return true;
		if (first > 90 && ((first - 32) == second))
			return true;
		if (first <= 90 && ((first + 32) == second))
			return true;
		return false;
	}

	/**
	 * Finds a match to the uri. For example: if uri = /servlet1/1 the search
	 * sequence will be: /servlet1/1 /servlet1/* /servlet1 /
	 * 
	 * @param requestURI
	 * @return Object of type ResourceProperties if alias refers to resource, or
	 *         AliasPropertiesImpl if alias refers to servlet
	 */
	protected static AliasPropertiesImpl findMatch(String requestURI,
			Request request, HttpServiceFactory factory) throws HttpException {
		if (requestURI == null) {
			return null;
		}
		boolean starting = HttpServiceFactory.rootCtx.sysBundle.getState() == org.osgi.framework.Bundle.STARTING;
		// for the initial index page - if redirect = TRUE redirect else - find
		// in all aliases
		if (starting || HttpServiceImpl.redirect) {

			String redir = RootHttpContextImpl.getDefaultRedirectPage(starting);
			if (redir != null) {
				// extension alias get whole path
				if (getExtensionAlias(requestURI) != null) {
					String name = requestURI.substring(requestURI.lastIndexOf('/'));
					// Names that climb above the base with ".." are refused before any resource
					// lookup.
					if (escapesBase(name)) {
						return null;
					}
					redir = redir
							+ "/"
							+ name;
				} else {
					redir = redir + "/index.html";
				}
                                URL u = HttpServiceFactory.rootCtx.getResource(redir);
                                if(u == null) {
                                    return null;
                                }
                                if (request != null) {
                                    request.url = u;
                                    request.absolutePath = u.getFile();
                                }
				ResourceProperties res = new ResourceProperties(
						HttpConstants.rootDirAlias, redir,
						HttpServiceFactory.rootCtx, 0L);
				res.skipSecurity = true;
				return res;
			}
		}
		// if called by http server - request parameter != null, since it is
		// always uses SessionManager
		if (factory == null) {
			factory = request.sman.factory;
        }
		if (factory.aliases == null) {
			return null;
		}
		AliasPropertiesImpl aliasProps = (AliasPropertiesImpl) factory.aliases
				.get(requestURI);
		if (aliasProps != null) {
			return aliasProps;
		}

		String extensionAlias = getExtensionAlias(requestURI);
		String tmp;
		String aliasToSearch = requestURI;
		do {
			int lastSlashIndex = aliasToSearch.lastIndexOf("/");
			if (lastSlashIndex == -1) {
				return null;
			}
			aliasToSearch = requestURI.substring(0, lastSlashIndex);
			if (aliasToSearch.length() == 0) {
				aliasToSearch = "/";
			}
			if (extensionAlias != null) {
				tmp = aliasToSearch.length() > 1 ? aliasToSearch
						+ extensionAlias : extensionAlias;
				aliasProps = (AliasPropertiesImpl) factory.aliases.get(tmp);
				if (aliasProps != null) {
					return aliasProps;
				}
			}
			aliasProps = (AliasPropertiesImpl) factory.aliases.get(aliasToSearch);
			if (aliasProps != null) {
				String resource = aliasProps.resourcePath;
				if (resource != null) {
					if (resource.equals("/")) {
						// A resource path of "/" becomes empty so that joining it with a relative
						// part that starts with '/' gives no "//".
						resource = "";
					}
					// For the root alias the whole URI is the relative part.
					String relative = aliasToSearch.equals("/") ? requestURI
							: requestURI.substring(aliasToSearch.length());
					if (escapesBase(relative)) {
						return null;
					}
					resource = resource + relative;
					HttpContext context = aliasProps.httpCtx;
					// A resource alias whose file cannot be found yields null, so a prefix match
					// alone is not enough.
					URL url = context.getResource(resource);
                                        if (url == null) {
                                                return null;
                                        }
					if (request != null) {
                                                request.url = url;
                                        }
				}
				return aliasProps;
			}
		} while (!aliasToSearch.equals("/"));
        return aliasProps;
	}

	private static boolean escapesBase(String path) {
		// Depth goes up for each segment and down for each "..", while "." is ignored. Both '/'
		// and '\' separate segments. "a/../../b" goes below zero and returns true.
		int depth = 0;
		StringTokenizer st = new StringTokenizer(path, "/\\");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.equals("..")) {
				if (--depth < 0) {
					return true;
				}
			} else if (!token.equals(".")) {
				depth++;
			}
		}
		return false;
	}

	private static String getExtensionAlias(String uri) {
		int lastIndexOf = uri.lastIndexOf("/");
		if (lastIndexOf == -1) {
			return null;
		}
		int extensionStart = uri.indexOf(".", lastIndexOf);
		if (extensionStart == -1) {
			return null;
		}
		String extension = uri.substring(extensionStart);
		if (extension.length() == 0) {
			return null;
		}
		return "/*" + extension;
	}

	/**
	 * Resolves request uri containing "../"
	 * 
	 * @param requestURI
	 * @return the resolved uri
	 */
	static String resolve(String requestURI) {
		if (requestURI.indexOf("../") != -1) {
			StringTokenizer st = new StringTokenizer(requestURI, "/");
			int i = 0;
			String path[] = new String[st.countTokens()];
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (token.equals("..")) {
					// goes up one segment, but never above the root
					if (i > 0) {
						path[--i] = null;
					}
				} else {
					path[i++] = token;
				}
			}
			StringBuffer sb = new StringBuffer();
			boolean isEmpty = true;
			for (i = 0; i < path.length; i++) {
				if (path[i] != null) {
					sb.append("/").append(path[i]);
					isEmpty = false;
				}
			}
			if (isEmpty) {
				return "/";
			}
			return sb.toString();
		}
		return requestURI;
	}

	/**
	 * Parses the query String and returned introduced parameter names
	 * 
	 * @return table, containing the key-value for each parameter
	 */
	private static Hashtable parseQueryString(Buffer b, String charset) {
		if (b == null) {
			return null;
		}
		if (HttpActivator.LOG_DEBUG) {
			String tmp = null;
			try {
				tmp = charset != null ? new String(b.buff, 0, b.len, charset)
						: new String(b.buff, 0, b.len,
								HttpConstants.charEncoding);
			} catch (UnsupportedEncodingException uee) {
				tmp = new String(b.buff, 0, b.len);
			}
			if (HttpActivator.LOG_DEBUG) {
				HttpActivator.log
						.debug(
								NLS
										.fmt(
												"[HTTP] Using charset {0} (default is ISO8859_1) for decoding posted or query data: {1}",
												charset, tmp), null);
			}
		}
		String[] valArray = null;
		Hashtable ht = new Hashtable(5);
		int j = 0;
		String paramName = null;
		String paramValue = null;

		try {
			if (charset == null) {
				charset = HttpConstants.charEncoding;
			}
			// Names end at '=' and values end at '&' or the end of the data, both hex-decoded with
			// '+' as space. Repeated names keep all values in order: "a=1&a=2" gives a ->
			// ["1","2"].
			for (int i = 0; i < b.len; i++) {
				paramName = null;
				if (b.buff[i] == '=') {
					paramName = decodeHex(b, j, i - j, true, charset);
					paramValue = null;
					i++;
					for (j = i; j < b.len; j++) {
						if (b.buff[j] == '&') {
							paramValue = decodeHex(b, i, j - i, true, charset);
							j++;
							i = j;
							break;
						}
					}
					// No '&' ended the value: it runs to the end of the data.
					if (paramValue == null) {
						paramValue = decodeHex(b, i, b.len - i, true, charset);
						i = b.len;
					}
					if (paramName != null && paramValue != null) {
						if (ht.containsKey(paramName)) {
							String[] oldVals = (String[]) ht.get(paramName);
							valArray = new String[oldVals.length + 1];
                                                        int k;
                                                        for (k = 0; k < oldVals.length; k++) {
								valArray[k] = oldVals[k];
                                                        }
							valArray[k] = paramValue;
						} else {
							valArray = new String[1];
							valArray[0] = paramValue;
						}
						ht.put(paramName, valArray);
					} else {
						throw new IllegalArgumentException(
								"Query parameter name or value is null!");
					}
				}

			}

			return ht;
		} catch (java.io.IOException e) {
			// Bad hex escapes surface as IllegalArgumentException. initParameters catches it and
			// logs it.
			throw new IllegalArgumentException("Error in parsing hex ecoding!");
		}
	}

	protected static void initParameters(HttpServletRequestImpl servletReq) {
		
		if (servletReq.paramsInited) {
			return;
		}
		// The flag is set before parsing, so a failed parse is not retried. Whatever was built,
		// possibly null, is still installed.
		servletReq.paramsInited = true;

		Hashtable parameters = null;

		try {
			Request request = servletReq.request;
			String charset = servletReq.getCharacterEncoding();
			if (charset == null) {
				charset = (String) servletReq
						.getAttribute("com.zalnoren.request.parameter.charset");
			}
			parameters = parseQueryString(request.queryBytes, charset);
			// Query values come before form values for the same name.
			parameters = aggregateParameters(parameters, initPostData(servletReq));

		} catch (Exception e) {
			HttpActivator.log.error("[HTTP] Error while initing parameters!",
					e);
		}

		// at the end, set the parameters to the request
		servletReq.setParameters(parameters);
	}
	
	/**
	 * first is changed in place and returned. If first is null, second is returned as it is.
	 */
	protected static Hashtable aggregateParameters(Hashtable first, Hashtable second) {
		Hashtable parameters = first;
		// Merging the first and second data
		
		if (first == null) {
			parameters = second;
		} else {
			if (second != null) 
			{
				Enumeration e = second.keys();
				while(e.hasMoreElements()) {
					String key = (String)e.nextElement();
					String[] queryValues = null;
					if ((queryValues = (String[])parameters.get(key)) != null) {
						String[] formDataValues = (String[])second.get(key);
						String[] appendedValues = new String[formDataValues.length + queryValues.length];
						int i;
						for (i=0; i<queryValues.length; i++) {
							appendedValues[i] = queryValues[i];
						}
						for (i=0; i<formDataValues.length; i++) {
							appendedValues[queryValues.length + i] = formDataValues[i];
						}
						parameters.put(key, appendedValues);
					} else {
						parameters.put(key, second.get(key));
					}
				}
			}
		}
		return parameters;
	}

	static String getMediaType(String contentType) {
		int i = contentType.indexOf(';');
		// "text/html; charset=x" gives "text/html". A type with no ';' is returned untrimmed.
		return i == -1 ? contentType : contentType.substring(0, i).trim();
	}

	/**
	 * initialise post data
	 * 
	 * @param request
	 *            object
	 */
	private static Hashtable initPostData(HttpServletRequestImpl servletReq) {
		Request request = servletReq.request;
		Hashtable formData = null;
		// Only the first byte of the command is checked, so any command starting with 'P' may
		// carry form data.
		if (request.command.buff[0] == 'P') {
			String contentType = (String) request.headers
					.get("content-type");
			if (contentType != null) {
				if (getMediaType(contentType).equalsIgnoreCase(
						"application/x-www-form-urlencoded")) {
					try {
						formData = parsePostData(servletReq);
						// drain any data left in the input stream
						ServletInputStream is = servletReq.getInputStream();
						// After form parsing, bytes still available are discarded so they are not
						// left for the next read.
						while (is.available() > 0) {
							is.read();
						}
					} catch (IOException e) {
						HttpActivator.log.error(
								"[HTTP] Error in initing post data!", e);
					}
				}
			}
		}
		return formData;
	}

	/**
	 * Parses the parameters and creates map of keys to objects for
	 * "application/x-www-form-urlencoded" mime type <b>The stream should be
	 * released after this method is called</B>
	 * 
	 * @return parameter from form
	 * @throws IOException
	 *             error reading stream
	 */
	private static Hashtable parsePostData(HttpServletRequestImpl servletReq)
			throws IOException {
		// Once the servlet has taken the stream or reader, the body belongs to it. An empty table
		// is returned instead of reading.
		if (servletReq.streamGot || servletReq.readerGot) {
			HttpActivator.log
					.error(
							"[HTTP] Could not parse post data, as intput stream has"
									+ " already been got!", null);
			return new Hashtable(1, 1);
		}
		ServletInputStream is = servletReq.getInputStream();

		int read = 0;
		Buffer b = Buffer.getBigBuffer();
		try {
			while ((read = is.read(b.buff, b.len, b.buff.length - b.len)) > 0) {
				b.len += read;
				if (b.len == b.buff.length && read > -1) {
					b.expand();
				}
			}
			String charset = servletReq.getCharacterEncoding();
			if (charset == null) {
				charset = (String) servletReq
						.getAttribute("com.zalnoren.request.parameter.charset");
			}
			// The buffer is freed in the finally block after parseQueryString has turned its bytes
			// into Strings.
			return parseQueryString(b, charset);
		} finally {
			b.freeBuffer();
		}

	}

	protected static Vector getLocales(Request request) {
		try {
			Vector locales = new Vector();

			// get the right header: Accept-Language
			String acceptLang = (String) request.headers
					.get("accept-language");

			// arrays for list elements
			Vector languages;
			Vector qvalues;
			Vector def = new Vector();
			def.addElement(Locale.ENGLISH);

			if (acceptLang == null) {
				// return default locale
				return def;
			}

			// extract all language elements
			StringTokenizer languageTokenizer;
			languageTokenizer = new StringTokenizer(acceptLang, ",");
			qvalues = new Vector();
			languages = new Vector();

			String language = null;

			// fill in language elements in arrays
			while (languageTokenizer.hasMoreTokens()) {

				language = languageTokenizer.nextToken().trim();

				// separate language & q-value
				Double qValue;
				int qValueIndex = language.indexOf(';');
				int qIndex = language.indexOf('q');
				int equalIndex = language.indexOf('=');

				// A q-value is read only when ';', 'q' and '=' appear in that order. Without one
				// the weight is 1. A q-value that cannot be parsed counts as 0.
				if ((qValueIndex > -1) && (qValueIndex < qIndex)
						&& (qIndex < equalIndex)) {

					String qValueStr = language.substring(qValueIndex + 1);
					language = language.substring(0, qValueIndex);

					qValueStr = qValueStr.trim().toLowerCase();
					qValueIndex = qValueStr.indexOf('=');
					qValue = new Double(0);

					if ((qValueStr.startsWith("q")) && (qValueIndex > -1)) {

						qValueStr = qValueStr.substring(qValueIndex + 1);
						try {
							qValue = new Double(qValueStr.trim());
						} catch (NumberFormatException nfe) {
							// unparsable q-value is interpreted as 0
						}
					}
				} else {
					qValue = new Double(1);
				}

				// "*" names no language and is dropped.
				if (!(language.equals("*"))) {
					// insert returns where the weight went in qvalues, and the language goes at
					// the same index, so both vectors stay aligned.
					languages.insertElementAt(language, insert(qValue, qvalues));
				}
			}

			if (languages.size() != 0) {
				// Handle case with de-de, de-ch, de... etc.
				Vector l = new Vector();
				Enumeration e = languages.elements();

				while (e.hasMoreElements()) {
					language = (String) e.nextElement();
					String country = "";

					// "de-ch" gives Locale("de", "ch"). Each extra subtag becomes its own locale
					// with the same language.
					if (language.indexOf('-') != -1) {
						country = language;
						StringTokenizer strTok = new StringTokenizer(country,
								"-");
						language = strTok.nextToken();

						while (strTok.hasMoreTokens()) {
							l.addElement(new Locale(language, strTok
									.nextToken()));
						}
					} else {
						l.addElement(new Locale(language, country));
					}
				}
				return l;
			} else {
				return def;
			}
		} catch (Exception e) {
			HttpActivator.log.error(
					"[HTTP] Error while parsing locale header!", e);
			Vector def = new Vector(2);
			def.addElement(Locale.ENGLISH);
			return def;
		}
	}

	private static int insert(Double d, Vector v) {
		Double next = null;
		for (int i = v.size() - 1; i >= 0; i--) {
			next = (Double) v.elementAt(i);
			if (d.doubleValue() <= next.doubleValue()) {
				v.insertElementAt(d, i + 1);
				return i + 1;
			}
		}
		v.addElement(d);
		return v.size() - 1;
	}

	/**
	 * read token (command or header name)
	 * 
	 * @return collected bytes
	 * @throws IOException
	 */
	private static Buffer readToken(InputStream instr, Buffer buffer,
			int ignoreBytes, int upToBytes) throws HttpException, IOException {
		Buffer b = buffer;
		// Leading bytes of the kind named by ignoreBytes are skipped first. End of stream before
		// any other byte gives null, which callers take as a dropped connection.
		int byteRead = skipBytes(instr, ignoreBytes);

		if (byteRead == -1) {
			return null;
		}
		// The stop rule depends on the mode. SPHT stops at space or tab. CRLF and HEADERS_END stop
		// at CRLF or a bare LF and consume it. HEADERS_END also stops at ':' and consumes it.
		while ((byteRead != -1)
				&& !(upToBytes == SPHT && (byteRead == SP || byteRead == HT))) {
			if (upToBytes == CRLF || upToBytes == HEADERS_END) {
				if (byteRead == CR) {
					if (instr.read() == LF) {
						break;
					}
					// A CR not followed by LF is rejected with 400 rather than kept as data.
					throw new HttpException("Some CRLF bytes are missing!",
							400);
				} else if (byteRead == LF) {
					break;
				}
			}
			if ((byteRead == ':') && (upToBytes == HEADERS_END)) {
				break;
			}

			// Ignore ':' character.
			if (upToBytes == HEADERS_END && byteRead == ':') {
				// do nothing
			} else {
				if (b == null) {
					b = Buffer.getSmallBuffer();
				}
				b.buff[b.len++] = (byte) byteRead;

				// Expanding as soon as the buffer is full leaves room for the next byte, so no
				// bounds check is needed before the write.
				if (b.len == b.buff.length) {
					b.expand();
				}
			}
			byteRead = instr.read();
        }
        return b;
	}

	/**
	 * read a folded value
	 * 
	 * @return collected bytes
	 * @throws IOException
	 */
	private static Buffer readFoldedValue(BuffInputStream instr,
			Buffer buffer) throws IOException {
		int byteRead = skipBytes(instr, SPHT);
		Buffer b = buffer;
		while (true) {
			if (byteRead == CR) {
				byteRead = instr.read();
				if (byteRead != LF) {
					throw new HttpException("No LF after CR!",
							400);
				}
			}
			if (byteRead == LF) {
				byteRead = instr.read();
				// A line ending followed by space or tab continues the value. Any other byte
				// belongs to the next header and is pushed back for readToken.
				if (!(byteRead == SP || byteRead == HT)) {
					instr.unread(byteRead);
					return b;
				} else {
					// There is another header value parts
					byteRead = skipBytes(instr, SPHT);
				}
			}
			// End of stream inside a header value is an error, not an empty value.
			if (byteRead == -1) {
				throw new IOException(
						"EOF reached before having read an ending CRLF");
			}
			if (b.len == b.buff.length) {
				b.expand();
			}
			b.buff[b.len++] = (byte) byteRead;
			byteRead = instr.read();
		}
	}

	/**
	 * skip some number of bytes
	 * 
	 * @return the last skipped byte
	 * @throws IOException
	 */
	private static int skipBytes(InputStream instr, int bytesToSkip)
			throws IOException, HttpException {
		int byteRead;
		// In CRLF mode, blank lines made of CRLF pairs are skipped first, then any bare LFs. The
		// first other byte is returned, or -1 at end of stream.
		if (bytesToSkip == CRLF) {
			while ((byteRead = instr.read()) == CR) {
				byteRead = instr.read();
				if (byteRead != LF) {
					throw new HttpException("No LF after CR!",
							400);
				}
			}
			while (byteRead == LF) {
				byteRead = instr.read();
			}
		} else if (bytesToSkip == SPHT) {
			byteRead = instr.read();
			while (byteRead == SP || byteRead == HT) {
				byteRead = instr.read();
			}
		} else {
			byteRead = instr.read();
		}
		return byteRead;
	}

	/** Hex digits used by intelligentHex, as ASCII bytes. */
	static final byte[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
			'9', 'a', 'b', 'c', 'd', 'e', 'f'};

	/**
	 * Writes the hexadecimal digits of the given int at the end of the first
	 * 32 bytes of the buffer, which must already be allocated.<br>
	 *
	 * @return the first position of buffer to start write from.
	 */
	public static int intelligentHex(int it, byte[] buf) {
		/** Buffer fill-in constants. */
		int charPos = 32; // should be a character buffer length...

		int mask = 0xf;

		// Digits are written right to left, ending at index 31. For 255, buf[31] and buf[30] get
		// 'f' and 30 is returned. The unsigned shift makes negative values end after eight digits.
		do {
			buf[--charPos] = digits[it & mask];
			it >>>= 4;
		} while (it != 0);

		return charPos;
	}
}
