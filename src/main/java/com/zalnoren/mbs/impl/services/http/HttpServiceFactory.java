/*
 * Service factory that gives each requesting bundle its own HttpServiceImpl, while all of them
 * share this object's tables. aliases maps an alias to its registration properties.
 * aliasToAlternatives maps an alias to extra aliases that mirror it. contexts maps an HttpContext
 * to its ServletContextImpl. ungetService closes the bundle's service, which drops that bundle's
 * registrations, and close() sets the three tables to null, a case only getServletContext checks
 * for.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.propertiesfile.NLS;

import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpContext;

/**
 * The ServiceFactory that creates all HttpService objects.
 */
class HttpServiceFactory implements ServiceFactory {
	/** Hashtable tat holds all the HttpService aliases */
	Hashtable aliases;

	/**
	 * Keyed by alias; each value is a String array of alternative aliases, and each alternative
	 * gets a copy of that alias's registration.
	 */
	Hashtable aliasToAlternatives;

	/** Hashtable that holds all contexts added to the HttpService */
	Hashtable contexts;

	ServiceRegistration httpReg;
	ServerManager serverManager;

	/**
	 * Static, so every instance sees them: bc is set by the BundleContext constructor and rootCtx
	 * by registerRootResources.
	 */
	static BundleContext bc;
	static RootHttpContextImpl rootCtx;

	private static final String URL_SEP = "/";

	HttpServiceFactory() {
		aliases = new Hashtable(5);
		aliasToAlternatives = new Hashtable(5);
		contexts = new Hashtable(5);
	}

	HttpServiceFactory(BundleContext bc) {
		this();
		HttpServiceFactory.bc = bc;
	}

	public Object getService(Bundle caller, ServiceRegistration sreg) {
		return new HttpServiceImpl(this, caller);
	}

	public void ungetService(Bundle caller, ServiceRegistration sreg, Object service) {
		HttpServiceImpl httpServImpl = (HttpServiceImpl)service;

		httpServImpl.close(caller.getBundleId());
	}

	/**
	 * The ServletContextImpl of an HttpContext. Servlet registrations create it; for resources
	 * and filters it is created here on first use and kept the same way. After close() a new one
	 * is returned and not kept.
	 */
	ServletContextImpl getServletContext(HttpContext httpCtx) {
		Hashtable contexts = this.contexts;
		if (contexts == null) {
			return new ServletContextImpl(httpCtx, this);
		}
		// Lookup and insert run under the table's lock, so two callers with one HttpContext get
		// the same ServletContextImpl.
		synchronized (contexts) {
			ServletContextImpl ctx = (ServletContextImpl) contexts.get(httpCtx);
			if (ctx == null) {
				ctx = new ServletContextImpl(httpCtx, this);
				contexts.put(httpCtx, ctx);
			}
			return ctx;
		}
	}

	protected void close()
	{
		contexts = null;
		aliases = null;
		aliasToAlternatives = null;
	}

	String rootResAlias = null;

	/**
	 * Registers under the factory's own bundle id and remembers the alias so unregRootResources
	 * can remove it. Only one root alias is tracked, so a second call replaces the remembered one.
	 */
	void registerRootResources(String alias, String name, RootHttpContextImpl ctx) {
		checkAlias(alias);
		Hashtable aliases = this.aliases;
		rootResAlias = alias;
		rootCtx = ctx;
		aliases.put(alias, new ResourceProperties(alias, name, ctx, bc.getBundle().getBundleId()));
		if (HttpActivator.LOG_DEBUG)
		    HttpActivator.log.debug(NLS.fmt("[HTTP] Resource registered at {0}", alias), null);
	}

	void unregRootResources() {
		if (rootResAlias != null) {
			String alias = rootResAlias;
			aliases.remove(rootResAlias);
			rootResAlias = null;
			rootCtx = null;
			if (HttpActivator.LOG_DEBUG)
			    HttpActivator.log.debug(NLS.fmt("[HTTP] Alias \"{0}\" unregistered", alias), null);
	   }
	}

	/**
	 * Accepts "/" or a path that starts and does not end with '/': "/docs" passes, while "/docs/"
	 * and "docs" fail. An alias already taken is also rejected, here with
	 * IllegalArgumentException.
	 */
	private void checkAlias(String alias) {
		if ( !(alias.equals(URL_SEP) ||
			 ( (!alias.endsWith(URL_SEP)) && alias.startsWith(URL_SEP)) ) )
			throw new IllegalArgumentException("Alias MUST start with '/' and  MUST NOT end with '/'!");
		if (aliases.containsKey(alias))
			throw new IllegalArgumentException(NLS.fmt("Alias \"{0}\" already registered ", alias));
	}

	/**
	 * Removes every alternative alias from the aliases table, then empties the mapping, so
	 * registerAlternatives has nothing to add until the mapping is filled again.
	 */
	public void cleanAlternativeRegistrations(){
		Enumeration e = aliasToAlternatives.elements();
		while(e.hasMoreElements()){
			String[] alternatives = (String[])e.nextElement();
			for(int i = 0; i < alternatives.length; i++)
				aliases.remove(alternatives[i]);
		}
		aliasToAlternatives.clear();
	}

	/**
	 * Adds alternatives only for aliases that are registered now. An alias registered later gets
	 * its alternatives when registerResources or registerServlet calls
	 * addAlternativeRegistrations.
	 */
	public void registerAlternatives(){
		Enumeration e = aliasToAlternatives.keys();
		while(e.hasMoreElements()){
			String alias = (String)e.nextElement();
			AliasPropertiesImpl alPRops = (AliasPropertiesImpl)aliases.get(alias);
			if(alPRops != null)
				addAlternativeRegistrations(alias, alPRops);
		}
	}

	void addAlternativeRegistrations(String alias, AliasPropertiesImpl alProps){
		String[] alternatives = (String[])aliasToAlternatives.get(alias);
		if(alternatives == null){
			return;
		}

		AliasPropertiesImpl alP;
		for (int i = 0; i < alternatives.length; i++){
			if (aliases.containsKey(alternatives[i]))
				HttpActivator.log.error(NLS.fmt("[HTTP] Alias \"{0}\" already registered! Could not register alternative alias \"{1}\"", alias, alternatives[i]), null);
			else{
				// Each alternative gets a clone with its own alias field, so listing and removal
				// see the alternative name. An alternative that is already taken is logged and
				// skipped, not replaced.
				alP = (AliasPropertiesImpl)alProps.clone();
				alP.alias = alternatives[i];
				aliases.put(alternatives[i], alP);
			}
		}
	}
}
