/*
 * Per-bundle view of the HTTP service. Registrations made here go into the factory's shared tables
 * tagged with the owning bundle id, and unregister and close remove only entries that carry that
 * id. Requests run through ThreadProcess, or Request and Response. When HttpActivator.security is
 * on, they run inside PrivilegedRunner, with an HttpPrivRunner code naming the operation. Each
 * registration is also copied to the alternative aliases set up in the factory, and unregister
 * removes those copies.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.http.AliasProperties;
import com.zalnoren.mbs.services.http.HttpHelper;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.time.Time;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.AccessController;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.osgi.framework.Bundle;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * The HttpService as defined in the specifications.
 */
class HttpServiceImpl implements HttpService, HttpHelper {

	private static final String URL_SEP = "/";
	private static final char   URL_SEP_CHAR = '/';

	private Bundle bundleOwner;
	HttpServiceFactory factory;
	/**
	 * Static, so setUpdateMode on any bundle's service changes it for all of them.
	 */
	static boolean redirect = false;

	static HttpPrivRunner security_runner = new HttpPrivRunner();

	HttpServiceImpl(HttpServiceFactory factory, Bundle bundleOwner) {
		this.factory = factory;
		this.bundleOwner = bundleOwner;
	}

	public void registerResources(String alias, String name, HttpContext ctx)
				throws NamespaceException, IllegalArgumentException {
		checkAlias(alias);
		// The name may be "/" but not a longer path ending in '/': "/www" passes, while "/www/"
		// and null fail.
		if ( (name == null) || (name.length() > 1 && name.charAt(name.length() - 1) == URL_SEP_CHAR) )
			throw new IllegalArgumentException("Name MUST not be null and  MUST NOT end with '/'!");

		// Without a context, a DefaultHttpContext for the owning bundle is used.
		if (ctx == null)
			ctx = createDefaultHttpContext();
		ResourceProperties resProps = new ResourceProperties(alias, name, ctx, bundleOwner.getBundleId());
		factory.aliases.put(alias, resProps);
		factory.addAlternativeRegistrations(alias, resProps);
		if (HttpActivator.LOG_DEBUG)
			HttpActivator.log.debug(NLS.fmt("[HTTP] Resource registered at \"{0}\"", alias), null);
	}

	private final void checkAlias(String alias) throws IllegalArgumentException, NamespaceException {
		// Unlike the factory's check, this one rejects null, and a taken alias raises
		// NamespaceException as declared by HttpService.
		if (alias == null || (!alias.equals(URL_SEP) && (alias.endsWith(URL_SEP) || !alias.startsWith(URL_SEP))))
			throw new IllegalArgumentException("Alias MUST start with '/' and  MUST NOT end with '/'!");
		if (factory.aliases.containsKey(alias))
			throw new NamespaceException(NLS.fmt("Alias \"{0}\" is already registered", alias));
	}

	public void setUpdateMode(boolean state){
		redirect = state;
	}

	public void registerServlet(String alias, Servlet servlet,
								Dictionary initparams, HttpContext ctx)
					throws NamespaceException, IllegalArgumentException, ServletException {
		checkAlias(alias);

		// A servlet instance may be registered under only one alias; the check uses equals against
		// every servlet entry.
		if (servletAlreadyRegistered(servlet))
			throw new javax.servlet.ServletException("Servlet already registered");

		if (ctx == null) {
			ctx = createDefaultHttpContext();
		}

		// Servlets that share an HttpContext share one ServletContextImpl, which the first
		// registration for that context creates.
		ServletContextImpl servletCtx = (ServletContextImpl)factory.contexts.get(ctx);
		if (servletCtx == null) {
			servletCtx = new ServletContextImpl(ctx, factory);
			factory.contexts.put(ctx, servletCtx);
		}

		ServletProperties servletProps = new ServletProperties(alias, servlet, initparams, ctx, bundleOwner.getBundleId());

		ServletConfigImpl servletConfig = new ServletConfigImpl(servletProps, servletCtx);
		// init runs before the alias is stored, so a servlet whose init throws gets no alias
		// entry.
		servlet.init(servletConfig);

		factory.aliases.put(alias, servletProps);
		factory.addAlternativeRegistrations(alias, servletProps);
		if (HttpActivator.LOG_DEBUG)
			HttpActivator.log.debug(NLS.fmt("[HTTP] Servlet registered at \"{0}\"", alias), null);
	}

	/**
	 * Removes only the alternatives' alias entries. The mapping stays in the factory, so the
	 * alternatives come back if the alias is registered again.
	 */
	private final void unregisterAlternatives(String alias){
		String[] alternatives = (String[])factory.aliasToAlternatives.get(alias);
		if(alternatives == null)
			return;

		for(int i = 0; i < alternatives.length; i++)
			factory.aliases.remove(alternatives[i]);
	}

	private final boolean servletAlreadyRegistered(Servlet servlet) {
		Enumeration e = factory.aliases.elements();
		while (e.hasMoreElements()) {
			AliasProperties ap = (AliasProperties) e.nextElement();
			if (ap instanceof ServletProperties) {
				if (servlet.equals(((ServletProperties) ap).servlet))
					return true;
			}
		}
		return false;
	}

	/**
	 * Only the bundle that made a registration may remove it. A servlet is destroyed first, and
	 * its context temp directory deleted when no other registration shares the context, with
	 * failures under security ignored. Then the entry and its alternatives are removed.
	 */
	public final void unregister(String alias)
						throws IllegalArgumentException {

		AliasPropertiesImpl aliasProps = (AliasPropertiesImpl)factory.aliases.get(alias);
		if (aliasProps == null) {
			throw new IllegalArgumentException(NLS.fmt("No such alias - \"{0}\"", alias));
		}

		long bId = bundleOwner.getBundleId();
		if (bId != aliasProps.bId) {
			throw new IllegalArgumentException(NLS.fmt("Alias \"{0}\" has not been registered by bundle with id {1}", alias, Long.toString(bId)));
		}

		if (aliasProps instanceof ServletProperties) {
			((ServletProperties)aliasProps).servlet.destroy();
			ServletContextImpl servletCtx = (ServletContextImpl)factory.contexts.get(aliasProps.httpCtx);
			// The temp directory belongs to the context and goes with its last registration.
			if (servletCtx != null && !contextShared(aliasProps)){
				File tempDir = (File)servletCtx.getAttribute("javax.servlet.context.tempdir");
				if(tempDir != null) {
					if(HttpActivator.security){
						try {
							PrivilegedRunner.doPrivileged(null, security_runner, HttpPrivRunner.DELETE, this, tempDir, null, null);
						} catch(Throwable e){
						}
					} else
						deleteDir(tempDir);
				}
			}
		}
		// Alternatives are removed after the main entry, looked up by the alias passed in.
		unregisterNoDestroy(aliasProps);
		unregisterAlternatives(alias);
	}

	final void deleteDir( File dir ){
		// list() returns null for a non-directory or on an I/O error, and then only the delete of
		// dir itself is tried. Results of delete are not checked.
		String[] files = dir.list();
		File f = null;
		if(files != null)
			for(int i = 0; i< files.length; i++){
				f = new File(dir, files[i]);
				if(f.isFile())
					f.delete();
				else
					deleteDir(f);
			}
		dir.delete();
	}

	/**
	 * Tells whether another registration uses the same HttpContext, and with it the same
	 * ServletContextImpl.
	 */
	private final boolean contextShared(AliasPropertiesImpl aliasProps) {
		Enumeration e = factory.aliases.elements();
		while (e.hasMoreElements()) {
			AliasPropertiesImpl ap = (AliasPropertiesImpl) e.nextElement();
			// Comparing by identity skips the entry itself; any other entry with an equal
			// HttpContext counts as sharing.
			if (ap != aliasProps && ap.httpCtx.equals(aliasProps.httpCtx))
				return true;
		}
		return false;
	}

	public final HttpContext createDefaultHttpContext(){
		return new DefaultHttpContext(bundleOwner);
	}

	/**
	 * Called when the factory's ungetService releases this bundle's service. It removes every
	 * entry with the given bundle id without calling destroy on the servlets.
	 */
	public final void close( long id ) {
		Enumeration e = factory.aliases.elements();
		while (e.hasMoreElements()) {
			AliasPropertiesImpl aliasProps = (AliasPropertiesImpl)e.nextElement();
			if (id == aliasProps.bId) {
				unregisterNoDestroy(aliasProps);
			}
		}
	}

	private void  unregisterNoDestroy(AliasPropertiesImpl aliasProps) {
		// The context entry is dropped only when no other registration uses it, so servlets still
		// registered keep their ServletContextImpl.
		if (!contextShared(aliasProps))
			factory.contexts.remove(aliasProps.httpCtx);
		factory.aliases.remove(aliasProps.alias);
		if (HttpActivator.LOG_DEBUG)
			HttpActivator.log.debug(NLS.fmt("[HTTP] Alias \"{0}\" unregistered", aliasProps.alias), null);
	}

	public final void process(InputStream is, OutputStream os, boolean isSecure) {
		process(is, os, isSecure, false);
	}

	public void process(InputStream is, OutputStream os, boolean isSecure, boolean useCallerPrivileges) {
		ThreadProcess tp = new ThreadProcess(is, os, isSecure, factory.serverManager);

		if( HttpActivator.security ) {

			try {
				if(useCallerPrivileges) {
					// With useCallerPrivileges, the caller's AccessControlContext is stored in the
					// ThreadProcess before the privileged run.
					tp.acc = AccessController.getContext();
				}

				PrivilegedRunner.doPrivileged(null, security_runner, HttpPrivRunner.RUN, tp);
			} catch(Exception e) {
			}
		} else
			tp.run();
	}

	public void process(Socket socket, boolean isSecure) throws IOException {
		ThreadProcess tp = new ThreadProcess(socket, isSecure, factory.serverManager);

		if( HttpActivator.security ){
			try {
				PrivilegedRunner.doPrivileged(null, security_runner, HttpPrivRunner.RUN, tp);
			} catch(IOException ioe) {		// remove the IOException's toString from the message
				throw ioe;
			} catch(Exception e) {
				// Other exceptions from the privileged run are wrapped in an IOException that
				// carries their toString.
				throw new IOException(e.toString());
			}

		} else
			tp.run();
	}

	public byte[] getHttpOutput(byte[] httpInput) throws IOException {
		if(HttpActivator.security){
			try {
				return (byte[])PrivilegedRunner.doPrivileged(null, security_runner, HttpPrivRunner.OUT, this, httpInput, null, null);
			} catch(IOException ioe){					// remove the IOException's toString from the message
				throw ioe;
			} catch(Exception e) {
				throw new IOException(e.toString());
			}

		} else
			return getHttpOutput0(httpInput);
	}

	/**
	 * Builds a Request from the raw bytes and a Response with no socket, handles the request, and
	 * returns the bytes the response produced. makeAnswer(-1, null) gives the normal answer, while
	 * an HttpException is answered with its type and message. Both objects are released in
	 * finally, after the output has been taken.
	 */
	byte[] getHttpOutput0(byte[] httpInput) throws IOException {
		Request request = Request.getInstance(httpInput, factory.serverManager);

		Response response = Response.getInstance((Socket)null, request, HttpConstants.persistentConnection, HttpConstants.responseTimeout);

		try {
			try {
				request.handleRequest();
				response.makeAnswer(-1, null);
				// The debug line reads "RR uri?query::start:end:elapsed", where elapsed is end
				// minus request.start in Time.getTick units.
				if(HttpActivator.toTimeWatch){
					long end = Time.getTick();
					if (HttpActivator.LOG_DEBUG)
						HttpActivator.log.debug(new StringBuffer()
											.append("RR ").append(request.requestURI).append("?")
											.append(request.query).append(":").append(":")
											.append(request.start).append(":")
											.append(end).append(":")
											.append(end-request.start).toString(), null);
	      		 }
			} catch (HttpException e) {
				response.makeAnswer(e.getType(), e.getMessage());
			}

			return response.getHttpOutput();

		} finally {
			request.release();
			response.release();
		}
	}

	public final AliasProperties[] getAliases() {
		Hashtable aliases = factory.aliases;
		// Hashtable methods lock the table itself, so holding that lock keeps the size and
		// contents fixed while the array is filled, one slot per entry.
		synchronized(aliases) {
			AliasProperties[] aliasesArr = new AliasProperties[aliases.size()];

			int i = 0;
			Enumeration e = aliases.elements();
			while (e.hasMoreElements()) {
				aliasesArr[i++] = (AliasProperties)e.nextElement();
			}
			return aliasesArr;
		}
	}
}
