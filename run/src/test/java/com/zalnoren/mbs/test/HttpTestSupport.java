package com.zalnoren.mbs.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.AfterClass;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.http.HttpService;

import com.zalnoren.mbs.services.http.AliasProperties;
import com.zalnoren.mbs.services.http.HttpHelper;

/**
 * Starts Felix with the bundles of the run (run/target/bundle) and a plain server configured on a
 * free port of 127.0.0.1; raw HTTP helpers over sockets.
 */
public abstract class HttpTestSupport {
	/**
	 * Exported by the system bundle so the installed bundles can import the servlet, HTTP,
	 * configuration, user admin and mbs HTTP packages from the test classpath.
	 */
	static final String EXTRA_PACKAGES = "javax.servlet;version=2.4,javax.servlet.http;version=2.4,"
		+ "org.osgi.service.http;version=1.2.1,org.osgi.service.cm;version=1.6,"
		+ "org.osgi.service.useradmin;version=1.1,com.zalnoren.mbs.services.http;version=1.0.0";

	protected static Framework framework;
	protected static BundleContext bc;
	protected static Bundle httpBundle;
	protected static int port;
	protected static int securePort;
	protected static Configuration plainConfig;

	/** Starts the framework; extra framework properties may be given as key, value pairs. */
	protected static void startFramework(String[] props) throws Exception {
		port = freePort();
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_STORAGE, new File("target/felix-test").getAbsolutePath());
		// Storage is cleaned on the first init, so each run starts without bundles installed by an
		// earlier run.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, EXTRA_PACKAGES);
		// no default server on all addresses: the servers come from configurations on 127.0.0.1
		config.put("mbs.http.waitForConfig", "600000");
		// The pairs are applied after the defaults and may replace them; an odd count of entries
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; props != null && i < props.length; i += 2)
			config.put(props[i], props[i + 1]);
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		bc = framework.getBundleContext();
		install("org.apache.felix.configadmin").start();
		install("org.apache.felix.eventadmin").start();
		install("org.apache.felix.useradmin").start();
		install("org.apache.felix.useradmin.filestore").start();
		install("mbs-util-stubs").start();
		Hashtable common = new Hashtable();
		common.put("mimemap", new String[] {"txt", "text/plain", "html", "text/html"});
		common.put("gzipinclude", new String[] {"text/*"});
		common.put("gzipexclude", new String[0]);
		common.put("rootdiralias", "/");
		common.put("rootdirresource", "/");
		common.put("sessiontimeout", new Integer(1800));
		// Written before mbs-http is installed, so the configuration already exists when the
		// bundle starts.
		configAdmin().getConfiguration("mbs.http.pid", null).update(common);
		plainConfig = configAdmin().createFactoryConfiguration("mbs.http.plain", null);
		plainConfig.update(plainProps(port));
		// A secure server is set up only when the caller passes mbs.http.secureConnection as true;
		// it reuses the plain properties on its own free port.
		if ("true".equals(config.get("mbs.http.secureConnection"))) {
			securePort = freePort();
			configAdmin().createFactoryConfiguration("mbs.https.secure", null).update(plainProps(securePort));
		}
		httpBundle = install("mbs-http");
		httpBundle.start();
		waitForPort(port);
		// the root folder alias shows that the common configuration has arrived
		HttpHelper helper = (HttpHelper) service(HttpHelper.class.getName(), null);
		// Waits at most about 5 seconds; if / never appears the loop just ends.
		for (int i = 0; i < 50 && !hasAlias(helper, "/"); i++)
			Thread.sleep(100);
	}

	static boolean hasAlias(HttpHelper helper, String alias) {
		AliasProperties[] aliases = helper.getAliases();
		for (int i = 0; i < aliases.length; i++)
			if (aliases[i].getAlias().equals(alias)) return true;
		return false;
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		// The check covers a startFramework that failed before creating the framework.
		if (framework != null) {
			framework.stop();
			framework.waitForStop(10000);
			framework = null;
		}
	}

	static Bundle install(String prefix) throws Exception {
		// The directory must exist; listFiles returns null when it does not.
		File[] files = new File(System.getProperty("bundle.dir", "target/bundle")).listFiles();
		for (int i = 0; i < files.length; i++)
			if (files[i].getName().matches(java.util.regex.Pattern.quote(prefix) + "-[0-9].*"))
				return bc.installBundle(files[i].toURI().toString());
		throw new IllegalStateException("no bundle " + prefix);
	}

	/** A bundle without code, started, whose context a test uses as that of a client bundle. */
	protected static Bundle clientBundle(String name) throws Exception {
		Manifest mf = new Manifest();
		Attributes a = mf.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Manifest version 2 makes the symbolic name count, so the jar needs no classes to install
		// as a bundle.
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", name);
		File f = new File("target/" + name + ".jar");
		JarOutputStream jos = new JarOutputStream(new java.io.FileOutputStream(f), mf);
		jos.close();
		Bundle b = bc.installBundle(f.toURI().toString());
		b.start();
		return b;
	}

	protected static Dictionary plainProps(int p) {
		Hashtable props = new Hashtable();
		props.put("port", new Integer(p));
		props.put("address", new String[] {"127.0.0.1"});
		props.put("maxusers", new Integer(20));
		props.put("requesttimeout", new Integer(30));
		props.put("responsetimeout", new Integer(30));
		props.put("persistentconnection", Boolean.TRUE);
		return props;
	}

	protected static ConfigurationAdmin configAdmin() {
		return (ConfigurationAdmin) bc.getService(bc.getServiceReference(ConfigurationAdmin.class.getName()));
	}

	protected static HttpService http(BundleContext ctx) {
		return (HttpService) ctx.getService(ctx.getServiceReference(HttpService.class.getName()));
	}

	protected static Object service(String clazz, String filter) throws Exception {
		ServiceReference[] refs = bc.getServiceReferences(clazz, filter);
		// Returns the service of the first matching reference, or null when none matches.
		return refs == null ? null : bc.getService(refs[0]);
	}

	static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket is closed so that a server can bind
		// the port afterwards.
		ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int p = ss.getLocalPort();
		ss.close();
		return p;
	}

	protected static void waitForPort(int p) throws Exception {
		// Tries 100 times, 100 ms apart, about 10 seconds, before giving up.
		for (int i = 0; i < 100; i++) {
			if (isOpen(p)) return;
			Thread.sleep(100);
		}
		throw new IllegalStateException("port " + p + " did not open");
	}

	protected static boolean isOpen(int p) {
		try {
			// A successful connect means something listens on the port.
			new Socket("127.0.0.1", p).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** A parsed response: status, lower-case headers, body. */
	public static class Resp {
		public int status;
		/**
		 * Keys are lower case; a header that occurs more than once keeps all its values joined by
		 * a newline.
		 */
		public Map headers = new HashMap();
		public byte[] body;

		public String header(String name) {
			return (String) headers.get(name);
		}

		public String text() {
			return new String(body);
		}

		public String toString() {
			return status + " " + headers + "\n" + text();
		}
	}

	/** Sends one raw request on a new connection and reads one response. */
	protected static Resp send(String raw) throws IOException {
		return send(port, raw);
	}

	protected static Resp send(int p, String raw) throws IOException {
		Socket s = new Socket("127.0.0.1", p);
		try {
			s.setSoTimeout(10000);
			// ISO8859_1 writes one byte per char, so a Content-Length computed from the string
			// length matches the bytes sent.
			s.getOutputStream().write(raw.getBytes("ISO8859_1"));
			// A request starting with HEAD is read without a body, since none follows the headers.
			return read(s.getInputStream(), raw.startsWith("HEAD"));
		} finally {
			s.close();
		}
	}

	protected static Resp get(String uri) throws IOException {
		return send("GET " + uri + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n");
	}

	protected static Resp get(String uri, String headers) throws IOException {
		return send("GET " + uri + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n" + headers + "\r\n");
	}

	/**
	 * Stops at a newline and drops carriage returns; null comes back only when the stream ends
	 * before any character is read.
	 */
	protected static String line(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			if (c != '\r') sb.append((char) c);
		if (c == -1 && sb.length() == 0) return null;
		return sb.toString();
	}

	/** Reads one response: by content-length, chunked, or to the end of the stream. */
	protected static Resp read(InputStream in, boolean noBody) throws IOException {
		Resp r = new Resp();
		String status = line(in);
		if (status == null) throw new IOException("connection closed");
		// The status code sits at characters 9 to 11: in HTTP/1.1 200 OK the prefix HTTP/1.1 and a
		// space take 9.
		r.status = Integer.parseInt(status.substring(9, 12));
		String l;
		while ((l = line(in)) != null && l.length() > 0) {
			int i = l.indexOf(':');
			String name = l.substring(0, i).toLowerCase();
			String value = l.substring(i + 1).trim();
			String old = (String) r.headers.get(name);
			r.headers.put(name, old == null ? value : old + "\n" + value);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String len = r.header("content-length");
		// HEAD, 304 and 204 responses carry no body, and trying to read one would wait for bytes
		// that never come.
		if (noBody || r.status == 304 || r.status == 204) {
			// no body
		} else if ("chunked".equals(r.header("transfer-encoding"))) {
			int size;
			// Each chunk size is hex, so 1a means 26 bytes; the line read after the data consumes
			// the CRLF, and size 0 ends the loop.
			while ((size = Integer.parseInt(line(in).trim(), 16)) > 0) {
				copy(in, body, size);
				line(in);
			}
			// Reads the empty line that closes a chunked body without trailers.
			line(in);
		} else if (len != null) {
			copy(in, body, Integer.parseInt(len));
		} else {
			// With neither length nor chunking the body runs until the server closes the
			// connection.
			copy(in, body, Integer.MAX_VALUE);
		}
		r.body = body.toByteArray();
		return r;
	}

	static void copy(InputStream in, OutputStream out, int n) throws IOException {
		byte[] b = new byte[1024];
		int read;
		// Stops after n bytes or at the end of the stream; the limit keeps the next response on a
		// kept-alive connection unread.
		while (n > 0 && (read = in.read(b, 0, Math.min(n, b.length))) != -1) {
			out.write(b, 0, read);
			n -= read;
		}
	}
}
