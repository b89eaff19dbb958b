package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.http.HttpService;

/** Configuration through Configuration Admin, and starting and stopping the bundle. */
public class ConfigurationTest extends HttpTestSupport {
	static File www;
	/**
	 * The common configuration given in start; the bad-value test copies it and the restart test
	 * reapplies it.
	 */
	static Hashtable common = new Hashtable();

	@BeforeClass
	public static void start() throws Exception {
		www = new File("target/config-www").getAbsoluteFile();
		www.mkdirs();
		HttpServiceTest.write(new File(www, "note.foo"), "foo file");
		HttpServiceTest.write(new File(www, "404.html"), "own 404 page");
		HttpServiceTest.write(new File(www, "page.htm"), "htm file");
		new File(www, "empty").mkdirs();
		// Given as key, value pairs; startFramework puts them after its own default, so 3000 here
		// replaces its 600000 for mbs.http.waitForConfig.
		startFramework(new String[] {"user.dir", www.getPath(), "mbs.useradmin.anonymousConnect", "true",
			"mbs.http.rootdir.disableList", "true", "mbs.http.404", "404.html", "mbs.http.waitForConfig", "3000"});
		// A flat list of extension, type pairs: foo maps to text/x-foo and txt to text/plain.
		common.put("mimemap", new String[] {"foo", "text/x-foo", "txt", "text/plain"});
		common.put("gzipinclude", new String[] {"text/*"});
		common.put("gzipexclude", new String[0]);
		// The tests reach /echo through /echo-alt and /files through /files-alt, so these four
		// entries act as two alias, alternative pairs.
		common.put("aliases", new String[] {"/echo", "/echo-alt", "/files", "/files-alt"});
		common.put("rootdiralias", "/root");
		common.put("rootdirresource", "/");
		common.put("sessiontimeout", new Integer(60));
		// The update reaches the bundle asynchronously, which is why awaitConfiguration polls
		// before any test runs.
		configAdmin().getConfiguration("mbs.http.pid", null).update(common);
		awaitConfiguration();
	}

	/**
	 * The common configuration reaches the bundle asynchronously; its aliases come last. The
	 * resources are registered after it, so their alternative comes with the registration.
	 */
	static void awaitConfiguration() throws Exception {
		// Polls at most 50 times, 100 ms apart, about 5 seconds; if /echo-alt never answers 200
		// the loop just ends and later assertions fail.
		http(bc).registerServlet("/echo", new TestServlets.Echo(), null, new TestServlets.FolderContext(www, true));
		for (int i = 0; i < 50 && get("/echo-alt/x").status != 200; i++)
			Thread.sleep(100);
		http(bc).registerResources("/files", "/", new TestServlets.FolderContext(www, true));
	}

	@Test
	public void commonConfigurationSetsMimeAliasesAndRootFolder() throws Exception {
		Resp foo = get("/root/note.foo");
		assertEquals(200, foo.status);
		assertEquals("text/x-foo", foo.header("content-type"));
		assertEquals("foo file", foo.text());
		assertTrue(get("/echo-alt/x").text().indexOf("method=GET") >= 0);
		assertEquals("foo file", get("/files-alt/note.foo").text());
		// With the root folder moved from / to /root, the same file at the top level is no longer
		// served.
		assertEquals(404, get("/note.foo").status);
	}

	@Test
	public void listingDisabledGivesTheConfigured404File() throws Exception {
		// The empty folder has no index and listing is disabled, so the answer is 404 carrying the
		// text of the configured 404.html.
		Resp r = get("/root/empty/");
		assertEquals(404, r.status);
		assertEquals("own 404 page", r.text());
	}

	@Test
	public void additionalAndNamedServersStartRebindAndStop() throws Exception {
		int second = freePort();
		Configuration extra = configAdmin().createFactoryConfiguration("mbs.http.plain", null);
		extra.update(plainProps(second));
		waitForPort(second);
		assertEquals(200, get(second, "/echo"));
		// The default server publishes its extra ports as an int[] property, and hasPort waits
		// until the new port shows up there.
		assertTrue(hasPort(defaultHttp(), "additionalPorts", second, true));

		int moved = freePort();
		// Updating the same factory configuration with another port moves that server, so the old
		// port must close.
		extra.update(plainProps(moved));
		waitForPort(moved);
		assertFalse(isOpen(second));

		// Deleting the configuration closes the port and removes it from additionalPorts.
		extra.delete();
		waitClosed(moved);
		assertFalse(hasPort(defaultHttp(), "additionalPorts", moved, false));

		int named = freePort();
		Configuration namedConfig = configAdmin().createFactoryConfiguration("mbs.http.plain", null);
		Dictionary props = plainProps(named);
		// With a name property the server gets its own HttpService, found below by the filter
		// (name=second); its registrations must not show up on the default port.
		props.put("name", "second");
		namedConfig.update(props);
		waitForPort(named);
		// the named service is registered just after its server has bound the port
		ServiceReference[] refs = null;
		for (int i = 0; i < 50 && (refs = bc.getServiceReferences(HttpService.class.getName(), "(name=second)")) == null; i++)
			Thread.sleep(100);
		assertNotNull(refs);
		HttpService secondHttp = (HttpService) bc.getService(refs[0]);
		secondHttp.registerServlet("/only-second", new TestServlets.Echo(), null, new TestServlets.FolderContext(www, true));
		assertEquals(200, get(named, "/only-second"));
		assertEquals(404, get("/only-second").status);

		// Setting on to false stops the server while the configuration still exists; it is deleted
		// afterwards.
		props.put("on", Boolean.FALSE);
		namedConfig.update(props);
		waitClosed(named);
		namedConfig.delete();
	}

	@Test
	public void badValueIsReportedAndBusyPortFallsBack() throws Exception {
		// Calling updated directly, bypassing Configuration Admin, lets the ConfigurationException
		// reach the test, and it must name the missing property.
		ManagedServiceFactory msf = (ManagedServiceFactory) service(ManagedServiceFactory.class.getName(), "(service.pid=mbs.http.plain)");
		Dictionary props = plainProps(freePort());
		props.remove("port");
		props.put("service.factoryPid", "mbs.http.plain");
		try {
			msf.updated("test.bad", props);
			fail("no ConfigurationException");
		} catch (ConfigurationException e) {
			assertEquals("port", e.getProperty());
		}
		ManagedService ms = (ManagedService) service(ManagedService.class.getName(), "(service.pid=mbs.http.pid)");
		Hashtable noTimeout = new Hashtable(common);
		noTimeout.remove("sessiontimeout");
		try {
			ms.updated(noTimeout);
			fail("no ConfigurationException");
		} catch (ConfigurationException e) {
			assertEquals("sessiontimeout", e.getProperty());
		}

		// The busy socket holds a port, so the server configured on it is expected to answer on
		// the secondaryport instead.
		ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int fallback = freePort();
		Configuration c = configAdmin().createFactoryConfiguration("mbs.http.plain", null);
		props = plainProps(busy.getLocalPort());
		props.put("secondaryport", new Integer(fallback));
		c.update(props);
		try {
			waitForPort(fallback);
			assertEquals(200, get(fallback, "/echo"));
		} finally {
			// Runs even when an assertion fails, so the configuration and the busy port do not
			// outlive the test.
			c.delete();
			busy.close();
		}
	}

	@Test
	public void stoppingTheBundleClosesServersAndRestartWithoutCommonConfigurationUsesDefaults() throws Exception {
		ServiceReference ref = bc.getServiceReference(HttpService.class.getName());
		assertEquals(new Integer(port), ref.getProperty("openPort"));
		assertNotNull(service(ManagedServiceFactory.class.getName(), "(service.pid=mbs.http.plain)"));
		assertNotNull(service("com.zalnoren.util.pcommands.PluggableCommands", "(group=http)"));
		httpBundle.stop();
		try {
			assertFalse(isOpen(port));
			assertNull(bc.getServiceReference(HttpService.class.getName()));
			assertNull(service(ManagedServiceFactory.class.getName(), "(service.pid=mbs.http.plain)"));
		} finally {
			// Deleting the common configuration before the restart makes the bundle start without
			// it and fall back to defaults after mbs.http.waitForConfig.
			configAdmin().getConfiguration("mbs.http.pid", null).delete();
			httpBundle.start();
			waitForPort(port);
		}
		// the default MIME types come after mbs.http.waitForConfig
		for (int i = 0; i < 100 && get("/root/page.htm").status != 200; i++)
			Thread.sleep(100);
		// page.htm has no extension in either configured mimemap, so text/html here comes from the
		// defaults.
		assertEquals("text/html", get("/root/page.htm").header("content-type"));
		// Reapplies the class configuration so the remaining tests run as they did before.
		configAdmin().getConfiguration("mbs.http.pid", null).update(common);
		awaitConfiguration();
		assertEquals(200, get("/root/note.foo").status);
	}

	static ServiceReference defaultHttp() throws Exception {
		// The default server is the one whose openPort property equals the port from
		// startFramework.
		ServiceReference[] refs = bc.getServiceReferences(HttpService.class.getName(), "(openPort=" + port + ")");
		return refs[0];
	}

	/** Whether the port is published; waits a while for it to be, or to be withdrawn. */
	static boolean hasPort(ServiceReference ref, String key, int p, boolean expected) throws Exception {
		// found starts opposite to expected so the loop runs at least once; the first pass does
		// not sleep, giving at most 50 reads over about 4.9 seconds, and the last read decides the
		// result.
		boolean found = !expected;
		for (int n = 0; n < 50 && found != expected; n++) {
			if (n > 0) Thread.sleep(100);
			int[] ports = (int[]) ref.getProperty(key);
			found = false;
			for (int i = 0; ports != null && i < ports.length; i++)
				if (ports[i] == p) found = true;
		}
		return found;
	}

	static int get(int p, String uri) throws Exception {
		// Only the status is kept, for tests that talk to servers on ports other than the default.
		return send(p, "GET " + uri + " HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n").status;
	}

	static void waitClosed(int p) throws Exception {
		// Waits up to 5 seconds for the port to stop accepting connections, then asserts that it
		// has.
		for (int i = 0; i < 50 && isOpen(p); i++)
			Thread.sleep(100);
		assertFalse(isOpen(p));
	}
}
