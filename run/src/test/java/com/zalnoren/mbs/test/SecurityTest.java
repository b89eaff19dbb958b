/*
 * Tests Basic authentication against User Admin roles, HTTPS serving with session-cookie
 * encryption, and a secure server that opens its port only while a matching SSLServerSocketFactory
 * service is registered. The class setup makes a PKCS12 key store with keytool, starts the
 * framework with secure-connection and cookie-encryption properties, registers two servlets, and
 * creates the user alice; all tests share that framework. The tls helper sends a raw request over
 * a client TLS socket and parses the reply.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

/** Basic authentication against User Admin, and HTTPS. */
public class SecurityTest extends HttpTestSupport {
	/**
	 * Absolute, so the keytool process and the framework properties name the same file whatever
	 * the working directory.
	 */
	static File keyStore = new File("target/test-keystore.p12").getAbsoluteFile();

	@BeforeClass
	public static void start() throws Exception {
		// keytool -genkeypair fails if the alias already exists, so a store left from a previous
		// run is removed first.
		keyStore.delete();
		// Uses the keytool of the running JDK (java.home); the key is valid for 2 days, and
		// inheritIO puts keytool's output in the test log.
		Process p = new ProcessBuilder(new String[] {new File(System.getProperty("java.home"), "bin/keytool").getPath(),
			"-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
			"-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
			"-storepass", "changeit", "-keypass", "changeit"}).inheritIO().start();
		// A nonzero exit code means no usable store, so setup stops before the framework starts.
		assertEquals(0, p.waitFor());
		// Properties are given as name/value pairs; the key store path and password go through the
		// standard javax.net.ssl properties.
		startFramework(new String[] {"mbs.http.secureConnection", "true", "mbs.http.tlsprovider", "SunJSSE",
			"javax.net.ssl.keyStore", keyStore.getPath(), "javax.net.ssl.keyStorePassword", "changeit",
			"mbs.http.keystoreType", "PKCS12", "mbs.cookies.encrypt", "true", "mbs.http.certificateCheck", "jdk12"});
		http(bc).registerServlet("/auth", new TestServlets.Echo(), null, null);
		// FolderContext with allow true passes every request to the session servlet without
		// authentication.
		http(bc).registerServlet("/session", new TestServlets.Session(), null, new TestServlets.FolderContext(new File("."), true));
		UserAdmin ua = (UserAdmin) bc.getService(bc.getServiceReference(UserAdmin.class.getName()));
		User alice = (User) ua.createRole("alice", Role.USER);
		// The tests below expect alice:secret to authenticate, so the role gets the user name
		// property and the password credential.
		alice.getProperties().put("username", "alice");
		alice.getCredentials().put("password", "secret");
	}

	@Test
	public void basicAuthenticationAgainstUserAdmin() throws Exception {
		Resp none = get("/auth");
		assertEquals(401, none.status);
		assertTrue(none.header("www-authenticate"), none.header("www-authenticate").startsWith("Basic realm="));

		// Basic credentials are Base64 of "user:password"; Echo's remoteUser line confirms who was
		// authenticated and how.
		Resp ok = get("/auth", "Authorization: Basic " + base64("alice:secret") + "\r\n");
		assertEquals(200, ok.status);
		assertTrue(ok.text(), ok.text().indexOf("remoteUser=alice authType=Basic") >= 0);

		// A wrong password and an unknown user both get 403, not a new 401 challenge.
		assertEquals(403, get("/auth", "Authorization: Basic " + base64("alice:wrong") + "\r\n").status);
		assertEquals(403, get("/auth", "Authorization: Basic " + base64("bob:secret") + "\r\n").status);
	}

	@Test
	public void httpsServesAndEncryptsTheSessionCookie() throws Exception {
		waitForPort(securePort);
		Resp r = tls(securePort, "GET /session?set=kept HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
		assertEquals(200, r.status);
		// The body starts "id=<id> v=kept ...", so for "id=abc v=kept" substring(3, 6) gives
		// "abc".
		String id = r.text().substring(3, r.text().indexOf(' '));
		// each response's cookie carries the session's new counter and finds it on the next request
		for (int i = 0; i < 4; i++) {
			String cookie = r.header("set-cookie");
			// Keeps only the name=value pair before the first ';' and drops cookie attributes; a
			// header without ';' is taken whole.
			String pair = cookie.substring(0, cookie.indexOf(';') < 0 ? cookie.length() : cookie.indexOf(';'));
			// With cookie encryption on, the cookie value must differ from the plain session id.
			assertFalse(pair, pair.equals("JSESSIONID=" + id));
			r = tls(securePort, "GET /session HTTP/1.1\r\nHost: x\r\nConnection: close\r\nCookie: " + pair + "\r\n\r\n");
			assertTrue(r.text(), r.text().startsWith("id=" + id + " v=kept new=false"));
		}
		// a client that shows no certificate gets none in the request (not the server's own)
		r = tls(securePort, "GET /auth HTTP/1.1\r\nHost: x\r\nConnection: close\r\nAuthorization: Basic " + base64("alice:secret") + "\r\n\r\n");
		// Echo ends each line with a newline, so "cert=null\n" matches only a null certificate
		// attribute.
		assertTrue(r.text(), r.text().indexOf("cert=null\n") >= 0);
	}

	@Test
	public void secureServerWaitsForItsSocketFactoryService() throws Exception {
		int p = freePort();
		// The filter ties this secure server to a socket factory service named test.ssf; no such
		// service exists yet.
		Configuration c = configAdmin().createFactoryConfiguration("mbs.https.secure", null);
		java.util.Dictionary props = plainProps(p);
		props.put("filter", "(name=test.ssf)");
		c.update(props);
		// Gives the server time to open the port if it were going to; the next assert requires it
		// to stay closed.
		Thread.sleep(500);
		assertFalse(isOpen(p));

		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(keyStore), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		Hashtable reg = new Hashtable();
		reg.put("name", "test.ssf");
		// The name property matches the configured filter, so the server can now bind port p.
		ServiceRegistration sr = bc.registerService(SSLServerSocketFactory.class.getName(), ctx.getServerSocketFactory(), reg);
		waitForPort(p);
		assertEquals(200, tls(p, "GET /session HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n").status);
		// rebound with the service at hand; a plain server started after it does not depend on it
		props.put("maxusers", new Integer(10));
		c.update(props);
		int p2 = freePort();
		Configuration plain = configAdmin().createFactoryConfiguration("mbs.http.plain", null);
		plain.update(plainProps(p2));
		waitForPort(p2);
		waitForPort(p);

		// After the factory leaves, polling allows up to 50 × 100 ms = 5 s for the secure port to
		// close, while the plain port must stay open.
		sr.unregister();
		for (int i = 0; i < 50 && isOpen(p); i++)
			Thread.sleep(100);
		assertFalse(isOpen(p));
		assertTrue(isOpen(p2));
		// Deleting both configurations keeps these extra servers out of the other tests.
		plain.delete();
		c.delete();
	}

	static String base64(String s) {
		return java.util.Base64.getEncoder().encodeToString(s.getBytes());
	}

	static Resp tls(int p, String raw) throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		// The trust manager accepts any server chain, as the key is self-signed; with no key
		// managers the client shows no certificate, which the cert=null check needs.
		ctx.init(null, new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {
			}

			public void checkServerTrusted(X509Certificate[] c, String a) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}}, null);
		Socket s = ctx.getSocketFactory().createSocket("127.0.0.1", p);
		try {
			// A server that never answers fails the read after 10 s instead of hanging the test.
			s.setSoTimeout(10000);
			// ISO8859_1 writes each request character as exactly one byte.
			s.getOutputStream().write(raw.getBytes("ISO8859_1"));
			return read(s.getInputStream(), false);
		} finally {
			s.close();
		}
	}
}
