package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.http.HttpService;

import com.zalnoren.mbs.services.http.AliasProperties;
import com.zalnoren.mbs.services.http.HttpErrorHandler;
import com.zalnoren.mbs.services.http.HttpHelper;

/** Resources, servlets, unregistering, sessions, dispatching, the root folder and error pages, HttpHelper, filters and the console against one started framework. */
public class HttpServiceTest extends HttpTestSupport {
	static File www;
	static File root;
	/**
	 * Taken from the system bundle's context, so its registrations belong to bundle 0, as the
	 * helper test checks.
	 */
	static HttpService http;

	@BeforeClass
	public static void start() throws Exception {
		root = new File("target/userdir").getAbsoluteFile();
		www = new File(root, "www");
		www.mkdirs();
		write(new File(www, "hello.txt"), "hello resource\n");
		// 200 copies of an 8 character phrase give about 1,600 characters of repeated text, which
		// the gzip test compares in compressed and plain form.
		write(new File(www, "page.html"), "<html><body>" + repeat("gzip me ", 200) + "</body></html>");
		// The resource test expects text/x-special for this file, a type that is in neither common
		// mimemap.
		write(new File(www, "a.special"), "special");
		write(new File(root, "index.html"), "root index");
		new File(root, "sub").mkdirs();
		write(new File(root, "sub/index.html"), "sub index");
		new File(root, "list").mkdirs();
		write(new File(root, "list/only.txt"), "listed");
		// root becomes user.dir, so the root folder alias / serves index.html, sub and list from
		// it.
		startFramework(new String[] {"user.dir", root.getPath(), "mbs.useradmin.anonymousConnect", "true"});
		http = http(bc);
		TestServlets.FolderContext ctx = new TestServlets.FolderContext(www, true);
		Hashtable init = new Hashtable();
		init.put("greeting", "hi");
		// The init parameter is echoed back as init=hi by the servlet test.
		http.registerServlet("/echo", new TestServlets.Echo(), init, ctx);
		// A pattern alias: the servlet test expects /some/thing.do to reach this Echo servlet.
		http.registerServlet("/*.do", new TestServlets.Echo(), null, ctx);
		http.registerServlet("/session", new TestServlets.Session(), null, ctx);
		http.registerServlet("/dispatch", new TestServlets.Dispatch(), null, ctx);
		http.registerServlet("/target", new TestServlets.Target(), null, ctx);
		http.registerServlet("/single", new TestServlets.Single(), null, ctx);
		http.registerResources("/files", "/", ctx);
	}

	/**
	 * getBytes uses the platform charset; all content written here is ASCII. ConfigurationTest
	 * reuses this helper.
	 */
	static void write(File f, String s) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(s.getBytes());
		out.close();
	}

	static String repeat(String s, int n) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) sb.append(s);
		return sb.toString();
	}

	@Test
	public void resourcesGetHeadConditionalAndGzip() throws Exception {
		Resp r = get("/files/hello.txt");
		assertEquals(200, r.status);
		assertEquals("hello resource\n", r.text());
		// Only the start is compared because the type may carry a charset parameter.
		assertTrue(r.header("content-type"), r.header("content-type").startsWith("text/plain"));
		assertEquals("text/x-special", get("/files/a.special").header("content-type"));
		String lastModified = r.header("last-modified");
		assertNotNull(lastModified);

		// send sees the HEAD prefix and reads no body, so the body must be empty even though the
		// status is 200.
		Resp head = send("HEAD /files/hello.txt HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
		assertEquals(200, head.status);
		assertEquals(0, head.body.length);

		// The Last-Modified value sent back unchanged must give 304 Not Modified.
		assertEquals(304, get("/files/hello.txt", "If-Modified-Since: " + lastModified + "\r\n").status);

		Resp gz = get("/files/page.html", "Accept-Encoding: gzip\r\n");
		assertEquals("gzip", gz.header("content-encoding"));
		// The gzip body, once decompressed, must equal the body served without Accept-Encoding.
		assertEquals(new String(read(new GZIPInputStream(new ByteArrayInputStream(gz.body)))),
			get("/files/page.html").text());

		assertEquals(501, send("DELETE /files/hello.txt HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n").status);
		assertEquals(404, get("/files/missing.txt").status);
	}

	@Test
	public void servletSeesRequestAndWritesResponse() throws Exception {
		String body = "a=1&b=two+words";
		// q=%41 must decode to A, the plus in the body to a space, and a must list its query value
		// before its form value.
		Resp r = send("POST /echo/more/path?q=%41&a=0 HTTP/1.1\r\nHost: x\r\nConnection: close\r\nX-Test: t1\r\n"
			+ "Cookie: c=v\r\nAccept-Language: de-ch\r\nContent-Type: application/x-www-form-urlencoded\r\n"
			+ "Content-Length: " + body.length() + "\r\n\r\n" + body);
		assertEquals(200, r.status);
		assertEquals("yes", r.header("x-echo"));
		assertTrue(r.header("set-cookie"), r.header("set-cookie").startsWith("echo=c1"));
		String t = r.text();
		assertTrue(t, t.indexOf("method=POST\n") >= 0);
		assertTrue(t, t.indexOf("servletPath=/echo\n") >= 0);
		assertTrue(t, t.indexOf("pathInfo=/more/path\n") >= 0);
		assertTrue(t, t.indexOf("query=q=%41&a=0\n") >= 0);
		assertTrue(t, t.indexOf("param q=A\n") >= 0);
		assertTrue(t, t.indexOf("param a=0\nparam a=1\n") >= 0);
		assertTrue(t, t.indexOf("param b=two words\n") >= 0);
		assertTrue(t, t.indexOf("header=t1\n") >= 0);
		assertTrue(t, t.indexOf("cookie=c:v\n") >= 0);
		// The header value de-ch must become the locale de_CH.
		assertTrue(t, t.indexOf("locale=de_CH\n") >= 0);
		assertTrue(t, t.indexOf("init=hi\n") >= 0);

		assertTrue(get("/echo?x=1&").text().indexOf("param x=1\n") >= 0);
		// A $Version attribute and a cookie without a value must not hide c=v.
		assertTrue(get("/echo", "Cookie: $Version=1; flag; c=v\r\n").text().indexOf("cookie=c:v\n") >= 0);
		get("/single");
		// The first request is sent only for its effect; the second must answer destroyed=1.
		assertEquals("destroyed=1", get("/single").text());

		assertEquals(418, get("/echo?status=418").status);
		assertTrue(get("/some/thing.do").text().indexOf("method=GET") >= 0);
	}

	@Test
	public void keepAliveHttp10AndBadRequest() throws Exception {
		// No Connection: close here, so both requests share one socket and read must stop exactly
		// at the end of each response.
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(10000);
		OutputStream out = s.getOutputStream();
		InputStream in = s.getInputStream();
		out.write("GET /echo?x=1 HTTP/1.1\r\nHost: x\r\n\r\n".getBytes());
		Resp first = read(in, false);
		// The first response has no length and comes chunked; read decodes the chunks so the
		// second response starts at the right byte.
		assertEquals("chunked", first.header("transfer-encoding"));
		out.write("GET /files/hello.txt HTTP/1.1\r\nHost: x\r\n\r\n".getBytes());
		assertEquals("hello resource\n", read(in, false).text());
		s.close();

		Resp old = send("GET /echo HTTP/1.0\r\n\r\n");
		assertEquals(200, old.status);
		// An HTTP/1.0 request must be answered with Connection: close.
		assertEquals("close", old.header("connection"));
		assertTrue(old.text().indexOf("method=GET") >= 0);

		// A path without a leading slash, a missing Host on HTTP/1.1 and an unknown version must
		// each give 400.
		assertEquals(400, send("GET echo HTTP/1.1\r\nHost: x\r\n\r\n").status);
		assertEquals(400, send("GET echo/x HTTP/1.1\r\nHost: x\r\n\r\n").status);
		assertEquals(400, send("GET /echo HTTP/1.1\r\n\r\n").status);
		assertEquals(400, send("GET /echo HTTP/9.9\r\nHost: x\r\n\r\n").status);
	}

	@Test
	public void unregisterOnlyByOwnerAndReleasedWithTheBundle() throws Exception {
		Bundle client = clientBundle("client.unregister");
		HttpService clientHttp = http(client.getBundleContext());
		TestServlets.FolderContext shared = new TestServlets.FolderContext(www, true);
		clientHttp.registerServlet("/client", new TestServlets.Echo(), null, shared);
		clientHttp.registerServlet("/client2", new TestServlets.Target(), null, shared);
		assertEquals(200, get("/client").status);
		// the context's temp dir stays while another registration uses the context
		assertTrue(get("/client2").text().indexOf("tempdir=true") >= 0);
		clientHttp.unregister("/client");
		assertTrue(get("/client2").text().indexOf("tempdir=true") >= 0);
		// The alias is registered again for the ownership check below.
		clientHttp.registerServlet("/client", new TestServlets.Echo(), null, shared);
		try {
			// The system bundle's service must refuse to remove an alias that the client bundle
			// owns.
			http.unregister("/client");
			fail("another bundle unregistered the alias");
		} catch (IllegalArgumentException expected) {
		}
		// Stopping the client bundle must release its registrations, so the alias gives 404
		// afterwards.
		client.stop();
		assertEquals(404, get("/client").status);
		client.uninstall();
	}

	@Test
	public void sessionsByCookieAndUrlInvalidateAndExpire() throws Exception {
		Resp r = get("/session?set=kept");
		String cookie = r.header("set-cookie");
		assertTrue(cookie, cookie.startsWith("JSESSIONID="));
		// Keeps only name=value, cutting the attributes after the first semicolon.
		String pair = cookie.substring(0, cookie.indexOf(';') < 0 ? cookie.length() : cookie.indexOf(';'));
		String id = pair.substring("JSESSIONID=".length());
		assertTrue(r.text(), r.text().indexOf("new=true") >= 0);

		assertTrue(get("/session", "Cookie: " + pair + "\r\n").text().indexOf("v=kept new=false") >= 0);
		// The session id given in the path instead of a cookie must reach the same session.
		assertTrue(get("/session;jsessionid=" + id).text().indexOf("v=kept") >= 0);
		get("/session?invalidate=1", "Cookie: " + pair + "\r\n");
		// After invalidating, the same cookie must lead to a fresh session without the value.
		assertTrue(get("/session", "Cookie: " + pair + "\r\n").text().indexOf("v=null new=true") >= 0);

		String expiring = get("/session?set=short&timeout=1").header("set-cookie");
		expiring = expiring.substring(0, expiring.indexOf(';') < 0 ? expiring.length() : expiring.indexOf(';'));
		// The session was given a 1 second timeout; waiting 2.5 seconds must let it expire.
		Thread.sleep(2500);
		assertTrue(get("/session", "Cookie: " + expiring + "\r\n").text().indexOf("v=null new=true") >= 0);
	}

	@Test
	public void forwardIncludeAndServletContext() throws Exception {
		Resp fwd = get("/dispatch?to=/target");
		// On forward the header set by the target must reach the response.
		assertEquals("set", fwd.header("x-target"));
		assertTrue(fwd.text(), fwd.text().startsWith("target include.request_uri=null shared=ctx-value tempdir=true resource=file:"));
		assertTrue(fwd.text(), fwd.text().endsWith(" root=text/plain"));

		Resp inc = get("/dispatch?include=1&to=/target");
		// On include the target's header must be dropped, while its body sits between before and
		// after.
		assertNull(inc.header("x-target"));
		assertTrue(inc.text(), inc.text().startsWith("before|target include.request_uri=/target shared=ctx-value"));
		assertTrue(inc.text(), inc.text().endsWith("|after"));

		assertEquals("hello resource\n", get("/dispatch?to=/files/hello.txt").text());
		// The path with ../ segments must be normalised to the same file.
		assertEquals("hello resource\n", get("/dispatch?to=/files/x/y/../../hello.txt").text());
		assertEquals("before|hello resource\n|after", get("/dispatch?include=1&to=/files/hello.txt").text());
	}

	@Test
	public void rootFolderAnd404Pages() throws Exception {
		assertEquals("root index", get("/index.html").text());
		assertEquals("sub index", get("/sub/").text());
		// Listing is not disabled in this framework, so an index-less folder lists its files.
		assertTrue(get("/list/").text().indexOf("only.txt") >= 0);
		Resp missing = get("/no/such/thing");
		assertEquals(404, missing.status);
		// The default 404 page must link the registered aliases.
		assertTrue(missing.text(), missing.text().indexOf("<a href=\"/echo\">/echo</a>") >= 0);

		HttpErrorHandler handler = new HttpErrorHandler() {
			public void handleError(HttpServletRequest req, HttpServletResponse res, int code, String msg) throws java.io.IOException {
				res.setContentType("text/plain");
				res.getOutputStream().write(("handled " + code).getBytes());
			}
		};
		// Registering an HttpErrorHandler service changes the body of the error page but keeps the
		// status 404.
		org.osgi.framework.ServiceRegistration reg = bc.registerService(HttpErrorHandler.class.getName(), handler, null);
		try {
			Resp handled = get("/no/such/thing");
			assertEquals(404, handled.status);
			assertEquals("handled 404", handled.text());
		} finally {
			// Unregistered in finally so other tests get the default 404 page even if an assertion
			// fails.
			reg.unregister();
		}
	}

	@Test
	public void httpHelperWithoutServerSocket() throws Exception {
		HttpHelper helper = (HttpHelper) service(HttpHelper.class.getName(), null);
		// getHttpOutput takes a whole request as bytes and returns the whole response, status line
		// included.
		String out = new String(helper.getHttpOutput("GET /files/hello.txt HTTP/1.1\r\nHost: x\r\n\r\n".getBytes()));
		assertTrue(out, out.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(out, out.endsWith("\r\n\r\nhello resource\n"));

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		helper.process(new ByteArrayInputStream("GET /echo/p HTTP/1.0\r\n\r\n".getBytes()), os, false);
		Resp r = read(new ByteArrayInputStream(os.toByteArray()), false);
		assertTrue(r.text(), r.text().indexOf("pathInfo=/p") >= 0);

		// A listening socket on a free local port; it is closed after one accept because only one
		// connection is needed.
		final java.net.ServerSocket ss = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		Socket client = new Socket("127.0.0.1", ss.getLocalPort());
		final Socket accepted = ss.accept();
		ss.close();
		final HttpHelper h = helper;
		// process on a socket blocks until the request is served, so it runs on its own thread
		// while the test writes and reads as the client.
		new Thread() {
			public void run() {
				try {
					h.process(accepted, false);
				} catch (java.io.IOException e) {
				}
			}
		}.start();
		client.setSoTimeout(10000);
		client.getOutputStream().write("GET /files/hello.txt HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n".getBytes());
		assertEquals("hello resource\n", read(client.getInputStream(), false).text());
		client.close();

		AliasProperties[] aliases = helper.getAliases();
		boolean found = false;
		for (int i = 0; i < aliases.length; i++)
			if (aliases[i].getAlias().equals("/files")) found = aliases[i].getBundleId() == 0;
		assertTrue(found);
	}

	/** Adds a response header, and wraps the body in the filter's name. */
	public static class NamedFilter implements javax.servlet.Filter {
		String name;
		boolean destroyed;

		NamedFilter(String name) {
			this.name = name;
		}

		public void init(javax.servlet.FilterConfig config) {
		}

		public void doFilter(javax.servlet.ServletRequest req, javax.servlet.ServletResponse res, javax.servlet.FilterChain chain)
				throws java.io.IOException, javax.servlet.ServletException {
			((HttpServletResponse) res).addHeader("X-Filter", name);
			res.getWriter().print(name + "[");
			chain.doFilter(req, res);
			res.getWriter().print("]" + name);
		}

		public void destroy() {
			destroyed = true;
		}
	}

	/**
	 * A client bundle adds the filters, so stopping it must remove and destroy them.
	 */
	@Test
	public void filtersRunInRankingOrderAndGoAway() throws Exception {
		Bundle client = clientBundle("client.filters");
		com.zalnoren.mbs.services.http.FiltersManager filters = (com.zalnoren.mbs.services.http.FiltersManager) client.getBundleContext()
			.getService(client.getBundleContext().getServiceReference(com.zalnoren.mbs.services.http.FiltersManager.class.getName()));
		TestServlets.FolderContext ctx = new TestServlets.FolderContext(www, true);
		NamedFilter outer = new NamedFilter("outer");
		// The returned id is kept to remove this filter later by it.
		String low = filters.addFilter(new NamedFilter("inner"), "/echo/f.*", null, 1, ctx);
		// Ranking 10 against 1: the test expects the higher ranked filter to run outermost, and
		// the two X-Filter values to arrive joined as one header line.
		filters.addFilter(outer, "/echo/f.*", null, 10, ctx);
		// With false as the context's second argument the test expects requests to this pattern to
		// get 403.
		filters.addFilter(new NamedFilter("refused"), "/echo/refused", null, 5, new TestServlets.FolderContext(www, false));

		Resp r = get("/echo/f1");
		assertEquals("outer, inner", r.header("x-filter"));
		assertTrue(r.text(), r.text().startsWith("outer[inner[method=GET"));
		assertTrue(r.text(), r.text().endsWith("]inner]outer"));
		Resp untouched = get("/echo/other");
		assertNull(untouched.header("x-filter"));
		assertTrue(untouched.text().startsWith("method=GET"));
		assertEquals(403, get("/echo/refused").status);

		// a request wrapped by a filter is forwarded through the servlet API: HEAD stays HEAD
		filters.addFilter(new javax.servlet.Filter() {
			public void init(javax.servlet.FilterConfig config) {
			}

			public void doFilter(javax.servlet.ServletRequest req, javax.servlet.ServletResponse res, javax.servlet.FilterChain chain)
					throws java.io.IOException, javax.servlet.ServletException {
				chain.doFilter(new javax.servlet.http.HttpServletRequestWrapper((HttpServletRequest) req), res);
			}

			public void destroy() {
			}
		}, "/dispatch", null, 0, ctx);
		// The dispatch must stay HEAD through the wrapper, so the resource answers 200.
		assertEquals(200, send("HEAD /dispatch?to=/files/hello.txt HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n").status);
		// and the forwarded servlet reads its parameters through the wrapper
		assertEquals(201, get("/dispatch?to=/echo&status=201").status);

		// Removing by id must leave only the outer filter in place.
		filters.removeFilter(low);
		assertEquals("outer", get("/echo/f1").header("x-filter"));
		client.stop();
		// Stopping the client bundle must call destroy on the filters it added and remove them
		// from the chain.
		assertTrue(outer.destroyed);
		assertNull(get("/echo/f1").header("x-filter"));
		client.uninstall();
	}

	@Test
	public void consoleListsAliases() throws Exception {
		Object commands = service("com.zalnoren.util.pcommands.PluggableCommands", "(group=http)");
		String byAlias = run(commands, "ls", new String[0]);
		// ls must sort by alias, putting /dispatch before /echo.
		assertTrue(byAlias, byAlias.indexOf("/dispatch") < byAlias.indexOf("/echo"));
		String byResource = run(commands, "list", new String[] {"-r"});
		assertTrue(byResource, byResource.indexOf("/files") >= 0);
		assertTrue(run(commands, "ls", new String[] {"-b"}).indexOf("/session") >= 0);
		// An unknown option must be named in the output.
		String bad = run(commands, "ls", new String[] {"-x"});
		assertTrue(bad, bad.indexOf("-x") >= 0);
		assertTrue(run(commands, "bogus", new String[0]).indexOf("No such command!") >= 0);
	}

	static String run(Object commands, String cmd, String[] params) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The service type is not imported here, so executeCommand is found by reflection;
		// setAccessible lets the call through even when the service's class is not public.
		java.lang.reflect.Method m = commands.getClass().getMethod("executeCommand", new Class[] {String.class, String[].class, PrintStream.class});
		m.setAccessible(true);
		m.invoke(commands, new Object[] {cmd, params, new PrintStream(out, true)});
		return out.toString();
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Integer.MAX_VALUE as the limit makes copy read until the end of the stream.
		copy(in, out, Integer.MAX_VALUE);
		return out.toByteArray();
	}
}
