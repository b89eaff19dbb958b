package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.security.SecurityUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

import org.osgi.service.http.HttpContext;

/**
 * Implementation of {@link javax.servlet.ServletContext} interface.
 */
class ServletContextImpl implements ServletContext {
	/** context parameter name for temporary directory */
	static final String TEMP_DIR = "javax.servlet.context.tempdir";
	
	/** HttpContext instance */ 
	HttpContext httpContext;
	
	/** HttpServiceFactory instance */
	HttpServiceFactory factory;
	
	/** holds context attributes */
	private Hashtable attributes = null;
	
	/** SecurityUtil instance */
	private SecurityUtil security = new SecurityUtil(true); 
	
	
	/**
     * Constructs new instance of this class
     * 
     * @param context the HttpContext
     * @param factory the HttpServiceFactory
     */
	public ServletContextImpl(HttpContext context, HttpServiceFactory factory) {
		this.httpContext = context;
		this.factory = factory;
	}
	
	/** 
	 * Returns the ServletContext for the specified path in the same server.
	 */
	public ServletContext getContext(String uripath) {
		uripath = Utils.resolve(uripath);
		AliasPropertiesImpl aliasProps = null;
		try {
			aliasProps = Utils.findMatch(uripath, null, factory);
		}
		catch (HttpException he) {
			// will not be thrown 
		}
		if (aliasProps == null) {
			return null;
		}
		return new ServletContextWrapper(factory.getServletContext(aliasProps.httpCtx));
	}

	/**
	 * Returns the major version of the Java Servlet API that this servlet container supports.
	 */
	public int getMajorVersion() {
		return 2;
	}

	/**
	 * Returns the minor version of the Servlet API that this servlet container supports.
	 */
	public int getMinorVersion() {
		return 2;
	}

	/** 
	 * Returns the MIME type of the specified file, or null if the MIME type is not known.
	 */
	public String getMimeType(String file) {
		String mimeType = httpContext.getMimeType(file);
		return mimeType != null ? mimeType : HttpConstants.map.getContentTypeFor(file);
	}

	/**
	 * Gets a resource as a URL object mapping directly to a resource bundle entry.
	 */
	public URL getResource(String path) {
		return httpContext.getResource(path);
	}

	/**
	 * Gets a resource as an InputStream mapping.
	 */
	public InputStream getResourceAsStream(String path) {
		try {
			return httpContext.getResource(path).openStream();
		}
		catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Returns a RequestDispatcher for the specified path within this 
	 * context or null if RequestDispatcher cannot be returned.
	 */
	public RequestDispatcher getRequestDispatcher(String path) {
		return getRequestDispatcher(path, true);
	}

	/**
	 * Returns a RequestDispatcher for the specified path within this 
	 * context or null if RequestDispatcher cannot be returned.
	 * 
	 * @param path requested path within the context
	 * @param checkSameContext if RequestDispatcher must belong to the same context to be returned
	 */
	RequestDispatcher getRequestDispatcher(String path, boolean checkSameContext) {
			String checkSameCtxStr = null;
			try {
				checkSameCtxStr = security.getProperty("mbs.http.checkSameContext"); 
			} catch (Exception e) {}
		if(checkSameCtxStr != null) {
			checkSameContext = Boolean.valueOf(checkSameCtxStr).booleanValue();
		}
		String queryString = null;
		int i = path.indexOf('?');
		if (i > -1) {
			// split query string from path
			queryString = path.substring(i+1);
			path = path.substring(0, i);
		}
		
		path = Utils.resolve(path);
		AliasPropertiesImpl aliasProps = null;
		try {
			aliasProps = Utils.findMatch(path, null, factory);
		}
		catch (HttpException he) {
			// will not be thrown
		}
		// if no match found, return null
		if(aliasProps == null || (checkSameContext && !aliasProps.httpCtx.equals(this.httpContext))) {
			return null;
		}
		String pathInfo = null;
		String alias = aliasProps.alias;		
		pathInfo = (alias.indexOf("*.") > -1) ? null : path.substring(alias.length()); 
		RequestDispatcher rd = new RequestDispatcherImpl(aliasProps, path, pathInfo, queryString);
		return rd;
	}

	/**
	 * Returns a RequestDispatcher for the named Servlet.
	 */
	public RequestDispatcher getNamedDispatcher(String name) {
		return null;
	}

	/** 
	 * This method was originally defined to retrieve a servlet from a ServletContext. 
	 * 
	 * @deprecated As of Java Servlet API 2.1, with no direct replacement.
	 */
	public Servlet getServlet(String name) {
		return null;
	}

	/**
	 * This method was originally defined to return an Enumeration of all the servlets known to this servlet context. 
	 * 
	 * @deprecated As of Java Servlet API 2.1, with no replacement.
	 */
	public Enumeration getServlets() {
		return null;
	}

	/**
	 * This method was originally defined to return an Enumeration of all the servlet names known to this context. 
	 * 
	 * @deprecated As of Java Servlet API 2.1, with no replacement.
	 */
	public Enumeration getServletNames() {
		return null;
	}

	/** 
	 * Writes the specified message to a servlet log file, usually an event log. 
	 */
	public void log(String msg) {
		HttpActivator.log.info("[HTTP] [ServletContext] " + msg);
	}

	/** 
	 * This method was originally defined to write an exception's stack trace and 
	 * an explanatory error message to a servlet log file.
	 * 
	 * @deprecated As of Java Servlet API 2.1, 
	 * use log(String message, Throwable throwable) instead.
	 */
	public void log(Exception exception, String msg) {
		log(msg, exception);
	}

	/**
	 * Writes an explanatory message and a stack trace for a given 
	 * Throwable exception to the servlet log file.
	 */
	public void log(String msg, Throwable throwable) {
		HttpActivator.log.error("[HTTP] [ServletContext] " + msg, throwable);
	}

	/** 
	 * Returns a String containing the real path for a given virtual path.
	 */
	public String getRealPath(String path) {
		return null;
	}

	/**
	 * Returns the name and version of the servlet container.
	 */
	public String getServerInfo() {
		return "ZalnoRen Http Server/7.1";
	}
		
	/**
	 * Returns a string containing the value of the named context-wide 
	 * initialization parameter, or null if the parameter does not exist.
	 */
	public String getInitParameter(String name) {
		return null;
	}

	/**
	 * Returns the names of the context's initialization parameters as an 
	 * Enumeration of String objects; the context has no initialization
	 * parameters, so the enumeration is empty.
	 */
	public Enumeration getInitParameterNames() {
		return new Vector(0).elements();
	}

	/**
	 * Returns the servlet container attribute with the given name, or null 
	 * if there is no attribute by that name. An attribute allows a servlet 
	 * container to give the servlet additional information not already 
	 * provided by this interface. A list of supported attributes can 
	 * be retrieved using getAttributeNames.
	 * 
	 * The attribute is returned as an Object or some subclass. Attribute 
	 * names should follow the same conventions as package names. The Java 
	 * Servlet API specification reserves names matching java.*, and 
	 * javax.*.
	 */
	public Object getAttribute(String name) {
		// check Temp directory parameter
		return name.equals(TEMP_DIR) ? 
				createTmpDir() : 
				attributes != null ? attributes.get(name) : null;
	}
	
	// create tmp dir if necessary
	Object createTmpDir() {
		boolean dirReady = false;
		Object dir = null;
		if(attributes == null || (dir = attributes.get(TEMP_DIR)) == null) {
			final File tempDir = HttpServiceFactory.bc.getDataFile(
					new StringBuffer().append("servlettemp").append(File.separator).append("srvtmp_").append(
							hashCode()
					).toString());
			if(HttpActivator.security) {
				try {
					// create tempdir
					dirReady	= (Boolean) PrivilegedRunner.doPrivileged(null, HttpServiceImpl.security_runner, HttpPrivRunner.MK_DIRS, tempDir);
				} catch (Exception e) {
				}
			} else {
				dirReady = tempDir.mkdirs() || tempDir.isDirectory();
			}
			if(dirReady) {
				// set in attributes
				setAttribute(TEMP_DIR, tempDir);
				dir = tempDir;
			}
		}
		return dir;
	}

	/**
	 * Returns an Enumeration containing the attribute names available 
	 * within this servlet context.
	 * 
	 * @see #getAttribute
	 * @see #setAttribute
	 */
	public Enumeration getAttributeNames() {
		return new AttrNamesEnum(attributes == null ? null : attributes.keys());
	}

	/**
	 * Binds an object to a given attribute name in this servlet context.
	 * If the name specified is already used for an attribute, this method 
	 * will remove the old attribute and bind the name to the new attribute.
	 * If a null value is passed, the effect is the same as calling removeAttribute().
	
	 * Attribute names should follow the same convention as package names. 
	 * The Java Servlet API specification reserves names matching java.*, 
	 * javax.*, and sun.*.
	 * 
	 * @see #getAttribute
	 * @see #getAttributeNames
	 */
	public synchronized void setAttribute(String name, Object object) {
		if (attributes == null) {
			attributes = new Hashtable(5, (float) 1.0);
		}
		if(object == null) {
			removeAttribute(name);
			return;
		}
		attributes.put(name, object);
	}

	/**
	 * Removes the attribute with the given name from the servlet context. 
	 * After removal, subsequent calls to getAttribute to retrieve the 
	 * attribute's value will return null.
	 * 
	 * @see #getAttribute
	 * @see #getAttributeNames
	 * @see #setAttribute
	 */
	public void removeAttribute(String name) {
		if (attributes != null) {
			attributes.remove(name);
		}
	}

	/**
	 * Returns a directory-like listing of all the paths to resources within 
	 * the web application whose longest sub-path matches the supplied 
	 * path argument. Paths indicating subdirectory paths end with a '/'. 
	 * The returned paths are all relative to the root of the web 
	 * application and have a leading '/'. For example:
	 *  
	 * /welcome.html
	 * /catalog/index.html
	 * /catalog/products.html
	 * /catalog/offers/books.html
	 * /catalog/offers/music.html
	 * /customer/login.jsp
	 * /WEB-INF/web.xml
	 * /WEB-INF/classes/com.acme.OrderServlet.class,
	 * 
	 * getResourcePaths("/") returns {"/welcome.html", "/catalog/", "/customer/", "/WEB-INF/"}
	 * getResourcePaths("/catalog/") returns {"index.html", "products.html", "offers/"}
	 */
	public Set getResourcePaths(String path) {
		// return the result of contexts getResourcePaths method
		if(httpContext instanceof com.zalnoren.mbs.services.http.HttpContext)
			return ((com.zalnoren.mbs.services.http.HttpContext)httpContext).getResourcePaths(path);
		// otherwise try to call a getResourcePaths(String) method of the context reflectively
		if(path == null || !path.startsWith("/"))
			return null;
		try {
			Method getResourcePathsMethod = httpContext.getClass().getMethod(
				"getResourcePaths", 
				new Class[] {stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass}
			);
			if (!getResourcePathsMethod.isAccessible()) {
				getResourcePathsMethod.setAccessible(true);
			}
			return (Set) getResourcePathsMethod.invoke(httpContext, path);
		} catch (Exception e) {
			// silently ignore all these exceptions
			// Security, No Such method
		}
		return null;
	}
	// cached java.lang.String class
	static Class stringClass;
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Gets the name of this web application. Not supported, always 
	 * returns null.
	 */
	public String getServletContextName() {
		return null;
	}
}
