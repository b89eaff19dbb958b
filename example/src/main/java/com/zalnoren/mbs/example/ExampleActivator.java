package com.zalnoren.mbs.example;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * An example user of the HTTP Service. When an HttpService appears it registers a servlet at
 * SERVLET_ALIAS and the folder /www of this bundle at RESOURCE_ALIAS, both with a context of its
 * own that lets every request through; when the service goes or this bundle stops, it
 * unregisters both.
 */
public class ExampleActivator implements BundleActivator, ServiceTrackerCustomizer {

	public static final String SERVLET_ALIAS = "/example/hello";
	public static final String RESOURCE_ALIAS = "/example/files";

	private BundleContext bc;
	private ServiceTracker tracker;

	public void start(BundleContext bc) throws Exception {
		this.bc = bc;
		tracker = new ServiceTracker(bc, HttpService.class.getName(), this);
		tracker.open();
	}

	public void stop(BundleContext bc) throws Exception {
		// closing the tracker calls removedService for the service it holds
		tracker.close();
		tracker = null;
	}

	/**
	 * Only the first HttpService is used; returning null makes the tracker ignore the others.
	 */
	public Object addingService(ServiceReference ref) {
		if (tracker.size() > 0) return null;
		HttpService http = (HttpService) bc.getService(ref);
		if (http == null) return null;
		HttpContext ctx = new ExampleContext();
		try {
			http.registerServlet(SERVLET_ALIAS, new HelloServlet(), null, ctx);
			http.registerResources(RESOURCE_ALIAS, "/www", ctx);
		} catch (Exception e) {
			System.out.println("[example] Could not register: " + e);
			unregister(http);
			bc.ungetService(ref);
			return null;
		}
		return http;
	}

	public void modifiedService(ServiceReference ref, Object service) {
	}

	public void removedService(ServiceReference ref, Object service) {
		unregister((HttpService) service);
		bc.ungetService(ref);
	}

	private void unregister(HttpService http) {
		try {
			http.unregister(SERVLET_ALIAS);
		} catch (IllegalArgumentException e) {
			// not registered
		}
		try {
			http.unregister(RESOURCE_ALIAS);
		} catch (IllegalArgumentException e) {
			// not registered
		}
	}

	/**
	 * Resources come from this bundle, every request is allowed, and the service picks the MIME
	 * type.
	 */
	class ExampleContext implements HttpContext {
		public boolean handleSecurity(HttpServletRequest req, HttpServletResponse res) throws IOException {
			return true;
		}

		public URL getResource(String name) {
			return bc.getBundle().getResource(name);
		}

		public String getMimeType(String name) {
			return null;
		}
	}

	/**
	 * Writes a greeting, the path info and the "name" parameter as plain text.
	 */
	static class HelloServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
			res.setContentType("text/plain");
			PrintWriter out = res.getWriter();
			out.println("Hello from the example servlet");
			out.println("path info: " + req.getPathInfo());
			out.println("name: " + req.getParameter("name"));
			out.flush();
		}

		protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
			doGet(req, res);
		}
	}
}
