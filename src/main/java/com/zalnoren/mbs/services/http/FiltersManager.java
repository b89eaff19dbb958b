package com.zalnoren.mbs.services.http;

import java.util.Dictionary;

import javax.servlet.Filter;
import javax.servlet.ServletException;

/**
 * FiltersManager. The HTTP Service registers this service (unless the system property
 * <code>mbs.http.useServletFilters</code> is set to anything other than "true") so that
 * bundles can put <code>javax.servlet.Filter</code> objects in front of the servlets and
 * resources it serves.
 * <p>
 * Each bundle gets its own FiltersManager object. Every request whose URI matches a filter's
 * pattern passes through that filter, the filters being called in ranking order (the highest
 * ranking first; filters with equal rankings in the order they were added), before the servlet
 * or resource registered for the URI is reached. Filters of all bundles are kept in one list,
 * so they apply to the requests of every server.
 * <p>
 * The filters a bundle has added are removed, and destroyed, when the bundle releases the
 * service (for example when it is stopped) or when the HTTP Service stops.
 */
public interface FiltersManager {

	/**
	 * Adds a servlet filter. The filter's <code>init</code> method is called, with a
	 * <code>FilterConfig</code> holding the initialization parameters, the filter name (which is
	 * the returned id) and the ServletContext of the given HttpContext, before this method
	 * returns; from then on, matching requests pass through the filter.
	 * <p>
	 * Before the filter is called for a request, the <code>handleSecurity</code> method of
	 * <code>context</code> is called; if it returns false, the request is answered with 403
	 * (Forbidden) and goes no further.
	 *
	 * @param filter the filter to add; must not be null.
	 * @param pattern a Java regular expression (<code>java.util.regex.Pattern</code>) that the
	 *        whole request URI (as returned by <code>HttpServletRequest.getRequestURI()</code>,
	 *        "/" when there is none) must match for the filter to be called; must not be null.
	 * @param initparams the filter's initialization parameters (String names to String
	 *        values), or null for none. The dictionary is copied.
	 * @param ranking the filter's place in the chain: filters with higher rankings are called
	 *        before filters with lower ones.
	 * @param context the HttpContext the filter is registered with: it provides the security
	 *        check and the filter's ServletContext (shared with the servlets registered with the
	 *        same HttpContext through the default HttpService). If null, a default HttpContext of
	 *        the calling bundle is used, as <code>HttpService.createDefaultHttpContext()</code>
	 *        returns.
	 * @return the id of the added filter, to be passed to {@link #removeFilter(String)}. It is
	 *         also the filter name given by <code>FilterConfig.getFilterName()</code>.
	 * @throws ServletException if the filter's <code>init</code> method throws it; the filter is
	 *         not added then.
	 * @throws IllegalArgumentException if <code>filter</code> or <code>pattern</code> is null,
	 *         or <code>pattern</code> is not a valid regular expression.
	 * @throws IllegalStateException if the HTTP Service has stopped.
	 */
	public String addFilter(Filter filter, String pattern, Dictionary initparams, int ranking,
				org.osgi.service.http.HttpContext context)
					throws ServletException, IllegalArgumentException;

	/**
	 * Removes a filter added by {@link #addFilter addFilter} of this FiltersManager object and
	 * calls its <code>destroy</code> method. Requests no longer pass through it afterwards.
	 *
	 * @param id the id returned by <code>addFilter</code>.
	 * @throws IllegalArgumentException if there is no such filter, or it has been added by
	 *         another bundle.
	 */
	public void removeFilter(String id) throws IllegalArgumentException;
}
