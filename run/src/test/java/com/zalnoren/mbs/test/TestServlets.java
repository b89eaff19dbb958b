/*
 * Servlets and an HttpContext that the tests register, each reporting what the server handed it as
 * plain text the tests parse. Echo prints request data, Single counts destroyed instances, Session
 * stores and reads a session value, Dispatch and Target test forward and include through the
 * servlet context, and FolderContext maps resource names to files of a folder.
 */
package com.zalnoren.mbs.test;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.service.http.HttpContext;

/** Servlets and a context the tests register. */
public class TestServlets {

	/** Writes back what it was asked, sets a header and a cookie. */
	public static class Echo extends HttpServlet {
		protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
			// The status parameter overrides the default 200; a non-numeric value throws
			// NumberFormatException out of service.
			res.setStatus(req.getParameter("status") == null ? 200 : Integer.parseInt(req.getParameter("status")));
			res.setContentType("text/plain");
			res.setHeader("X-Echo", "yes");
			// Header and cookie are set before any body is written, since headers cannot change
			// once the response is committed.
			res.addCookie(new Cookie("echo", "c1"));
			Cookie[] cookies = req.getCookies();
			PrintWriter w = res.getWriter();
			w.println("method=" + req.getMethod());
			w.println("uri=" + req.getRequestURI());
			w.println("servletPath=" + req.getServletPath());
			w.println("pathInfo=" + req.getPathInfo());
			w.println("query=" + req.getQueryString());
			// Each parameter value gets its own line, so a repeated name prints several lines.
			Enumeration names = req.getParameterNames();
			while (names.hasMoreElements()) {
				String n = (String) names.nextElement();
				String[] v = req.getParameterValues(n);
				for (int i = 0; i < v.length; i++)
					w.println("param " + n + "=" + v[i]);
			}
			w.println("header=" + req.getHeader("X-Test"));
			// Prints only the first request cookie, or null when the request has none.
			w.println("cookie=" + (cookies == null ? null : cookies[0].getName() + ":" + cookies[0].getValue()));
			w.println("locale=" + req.getLocale());
			w.println("init=" + getInitParameter("greeting"));
			w.println("remoteUser=" + req.getRemoteUser() + " authType=" + req.getAuthType());
			// Null when the client showed no certificate; SecurityTest checks for "cert=null".
			w.println("cert=" + req.getAttribute("javax.servlet.request.X509Certificate"));
		}
	}

	/** A new instance serves each request; prints how many instances were destroyed before. */
	public static class Single extends HttpServlet implements javax.servlet.SingleThreadModel {
		/**
		 * Static so the count covers every instance the container creates and destroys.
		 */
		static int destroyed;

		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
			res.getWriter().print("destroyed=" + destroyed);
		}

		public void destroy() {
			destroyed++;
		}
	}

	/** Keeps a value in the session: ?set=v stores, ?invalidate ends it, else prints it. */
	public static class Session extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
			// Creates a session when none exists; isNew is then true in the printed line.
			HttpSession s = req.getSession(true);
			if (req.getParameter("set") != null) s.setAttribute("v", req.getParameter("set"));
			// The timeout is in seconds; a non-numeric value throws NumberFormatException.
			if (req.getParameter("timeout") != null) s.setMaxInactiveInterval(Integer.parseInt(req.getParameter("timeout")));
			// encodeURL shows whether the server puts the session id into URLs.
			res.getWriter().print("id=" + s.getId() + " v=" + s.getAttribute("v") + " new=" + s.isNew()
				+ " url=" + res.encodeURL("/s"));
			// Invalidated only after printing, so the reply still shows the session's id and
			// value.
			if (req.getParameter("invalidate") != null) s.invalidate();
		}
	}

	/** Forwards to or includes the target given by ?to, also sets a context attribute. */
	public static class Dispatch extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
			// Set before dispatching, so Target reads it through the shared servlet context.
			getServletContext().setAttribute("shared", "ctx-value");
			RequestDispatcher rd = getServletContext().getRequestDispatcher(req.getParameter("to"));
			if (req.getParameter("include") != null) {
				res.setContentType("text/plain");
				PrintWriter w = res.getWriter();
				w.print("before|");
				// Flushing commits "before|" ahead of the included output; "|after" shows the
				// response can still be written after the include.
				w.flush();
				rd.include(req, res);
				w.print("|after");
			} else {
				rd.forward(req, res);
			}
		}
	}

	/** Target of dispatch: prints the include attributes and the context attribute. */
	public static class Target extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
			// An included servlet cannot set headers, so X-Target tells a forward from an include.
			res.setHeader("X-Target", "set");
			// Prints true only when the attribute is a File naming an existing directory.
			Object tempDir = getServletContext().getAttribute("javax.servlet.context.tempdir");
			res.getWriter().print("target include.request_uri=" + req.getAttribute("javax.servlet.include.request_uri")
				+ " shared=" + getServletContext().getAttribute("shared")
				+ " tempdir=" + (tempDir instanceof File && ((File) tempDir).isDirectory())
				+ " resource=" + getServletContext().getResource("/hello.txt")
				+ " root=" + getServletContext().getContext("/index.html").getMimeType("a.txt"));
		}
	}

	/** Serves files of a folder; security as given. */
	public static class FolderContext implements HttpContext {
		/**
		 * Folder that resource names are resolved against.
		 */
		File dir;
		/**
		 * Returned by handleSecurity for every request, so it either admits or rejects all of
		 * them.
		 */
		boolean allow;

		public FolderContext(File dir, boolean allow) {
			this.dir = dir;
			this.allow = allow;
		}

		public boolean handleSecurity(HttpServletRequest req, HttpServletResponse res) throws IOException {
			return allow;
		}

		public URL getResource(String name) {
			// The name is appended to dir; a file that does not exist gives null, so the resource
			// counts as missing.
			File f = new File(dir, name);
			try {
				return f.exists() ? f.toURI().toURL() : null;
			} catch (MalformedURLException e) {
				return null;
			}
		}

		public String getMimeType(String name) {
			// Only ".special" gets a type; null lets the HTTP service choose the type itself.
			return name.endsWith(".special") ? "text/x-special" : null;
		}
	}
}
