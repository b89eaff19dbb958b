package com.zalnoren.mbs.impl.services.http;

/**
 * Settings of the HTTP service, read from the system properties by HttpActivator and from the
 * configurations by ServerManager, and the byte constants of the protocol.
 */
class HttpConstants {
	static MimeMap map;

	static final byte[] GET = Utils.asciiGetBytes("GET");
	static final byte[] HEAD = Utils.asciiGetBytes("HEAD");
	static final byte[] POST = Utils.asciiGetBytes("POST");
	static final byte[] HTTP1_0 = Utils.asciiGetBytes("HTTP/1.0");
	static final byte[] HTTP1_1 = Utils.asciiGetBytes("HTTP/1.1");
	static byte[] SET_COOKIE = Utils.asciiGetBytes("set-cookie");
	static final byte[] SET_COOKIE_1 = Utils.asciiGetBytes("Set-Cookie");

	/** The session id marker in a URL, everything after it is the id. */
	static final String JSESSIONID_L = ";jsessionid=";
	/** The name of the session cookie. */
	static final String JSESSIONID_U = "JSESSIONID";

	static String charEncoding = "ISO8859_1";
	static String rootDirAlias = "/";
	static String rootDirResource = "/";

	static int REQ_BUFFER_SIZE = 1024;
	static int RESP_BUFFER_SIZE = 1024;
	static int maxUsers = 50;
	static int port = 80;
	static int secondaryPort = 8080;
	static int securePort = 443;
	/** Seconds to wait for a request on an open connection. */
	static int requestTimeout = 30;
	/** Seconds to wait while writing a response. */
	static int responseTimeout = 30;

	static boolean anonymousConnect = false;
	static boolean checkAliasForLastAccess = false;
	static boolean disableDirlList = false;
	static boolean encrypt_cookies = false;
	static boolean getCertificateChain = false;
	static boolean noHostHeaderCheck = false;
	static boolean persistentConnection = true;
	static boolean resprops_cache = false;
	static boolean resprops_doNotChunk = false;
	static boolean rootDirNoCache = false;
	static boolean workaround_schindler = false;
	static boolean workaround_vzug = false;
}
