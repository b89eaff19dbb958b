package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.http.FiltersManager;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.ServletException;

import org.osgi.framework.Bundle;
import org.osgi.service.http.HttpContext;

/**
 * The FiltersManager service object of one bundle (made by FiltersFactory). The filters of all
 * bundles are kept in one static array, sorted by ranking, highest first; equal rankings keep the
 * order in which they were added. The array is replaced, never changed in place, so dispatch reads
 * it without locking.
 */
class FiltersManagerImpl implements FiltersManager {

	/** the ranked filters of all bundles; null before init() and after close() */
	private static volatile FilterConfigImpl[] filters = null;

	/** number of the next filter, for its id */
	private static long fid = 0;

	/** guards filters and fid */
	private static final Object lock = new Object();

	/** the bundle that got this service object */
	private Bundle owner;

	FiltersManagerImpl(Bundle owner) {
		this.owner = owner;
	}

	/**
	 * Starts with no filters.
	 */
	static void init() {
		synchronized (lock) {
			filters = new FilterConfigImpl[0];
			fid = 0;
		}
	}

	/**
	 * Removes and destroys the filters of all bundles. Later adds fail until init() runs again.
	 */
	static void close() {
		FilterConfigImpl[] list;
		synchronized (lock) {
			list = filters;
			filters = null;
		}
		if (list != null) {
			for (int i = 0; i < list.length; i++)
				destroy(list[i]);
		}
	}

	/**
	 * Removes and destroys the filters added by the bundle.
	 */
	static void close(Bundle bundle) {
		long bId = bundle.getBundleId();
		Vector removed = new Vector(4);
		synchronized (lock) {
			FilterConfigImpl[] list = filters;
			if (list == null)
				return;
			for (int i = 0; i < list.length; i++) {
				if (list[i].owner.getBundleId() == bId)
					removed.addElement(list[i]);
			}
			if (removed.size() == 0)
				return;
			FilterConfigImpl[] newList = new FilterConfigImpl[list.length - removed.size()];
			int j = 0;
			for (int i = 0; i < list.length; i++) {
				if (list[i].owner.getBundleId() != bId)
					newList[j++] = list[i];
			}
			filters = newList;
		}
		for (int i = 0; i < removed.size(); i++)
			destroy((FilterConfigImpl)removed.elementAt(i));
	}

	/**
	 * A request whose URI no filter matches goes straight to Response.defaultResponse, without a
	 * chain. Otherwise the chain starts at the first matching filter; the ones before it would
	 * only pass the request on.
	 */
	static void dispatch(HttpServletRequestImpl req, HttpServletResponseImpl res) throws IOException, ServletException {
		FilterConfigImpl[] list = filters;
		if (list != null && list.length > 0) {
			String uri = req.getRequestURI();
			if (uri == null)
				uri = "/";
			for (int i = 0; i < list.length; i++) {
				if (list[i].pattern.matcher(uri).matches()) {
					new FilterChainImpl(list, i, req, res.response).doFilter(req, res);
					return;
				}
			}
		}
		res.response.defaultResponse(req, req, res);
	}

	public String addFilter(Filter filter, String pattern, Dictionary initparams, int ranking, HttpContext context)
				throws ServletException, IllegalArgumentException {
		if (filter == null || pattern == null)
			throw new IllegalArgumentException("Filter and pattern MUST not be null!");
		if (filters == null)
			throw new IllegalStateException("Filters manager is closed");

		// A missing context is replaced by a default context bound to the calling bundle, as
		// HttpService.createDefaultHttpContext does.
		if (context == null)
			context = new DefaultHttpContext(owner);

		Hashtable params = new Hashtable(initparams == null ? 1 : initparams.size() + 1);
		if (initparams != null) {
			Enumeration keys = initparams.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				params.put(key, initparams.get(key));
			}
		}

		long id;
		synchronized (lock) {
			id = fid++;
		}

		// The ServletContextImpl of an HttpContext is shared with the servlets registered with it
		// on the default HttpService.
		HttpServiceFactory factory = HttpActivator.defHttpServiceFactory;
		ServletContextImpl scontext = (factory == null) ? new ServletContextImpl(context, null)
				: factory.getServletContext(context);
		// Compiles the pattern and runs filter.init; either may throw, and then nothing is added.
		FilterConfigImpl fconfig = new FilterConfigImpl(filter, pattern, params, ranking, scontext, id, owner);

		boolean added = false;
		synchronized (lock) {
			FilterConfigImpl[] list = filters;
			if (list != null) {
				// Placed after every filter with the same or a higher ranking.
				int pos = 0;
				while (pos < list.length && list[pos].ranking >= ranking)
					pos++;
				FilterConfigImpl[] newList = new FilterConfigImpl[list.length + 1];
				System.arraycopy(list, 0, newList, 0, pos);
				newList[pos] = fconfig;
				System.arraycopy(list, pos, newList, pos + 1, list.length - pos);
				filters = newList;
				added = true;
			}
		}
		if (!added) {
			// closed while the filter was initialized
			destroy(fconfig);
			throw new IllegalStateException("Filters manager is closed");
		}
		if (HttpActivator.LOG_DEBUG)
			HttpActivator.log.debug(NLS.fmt("[HTTP] Filter {0} added for pattern \"{1}\" with ranking {2}", fconfig.id, pattern, Integer.toString(ranking)), null);
		return fconfig.id;
	}

	public void removeFilter(String id) throws IllegalArgumentException {
		FilterConfigImpl removed = null;
		synchronized (lock) {
			FilterConfigImpl[] list = filters;
			int pos = -1;
			if (list != null && id != null) {
				for (int i = 0; i < list.length; i++) {
					if (id.equals(list[i].id)) {
						pos = i;
						break;
					}
				}
			}
			if (pos == -1)
				throw new IllegalArgumentException(NLS.fmt("No such filter - \"{0}\"", id));
			if (list[pos].owner.getBundleId() != owner.getBundleId())
				throw new IllegalArgumentException(NLS.fmt("Filter \"{0}\" has not been added by bundle with id {1}", id, Long.toString(owner.getBundleId())));
			removed = list[pos];
			FilterConfigImpl[] newList = new FilterConfigImpl[list.length - 1];
			System.arraycopy(list, 0, newList, 0, pos);
			System.arraycopy(list, pos + 1, newList, pos, list.length - pos - 1);
			filters = newList;
		}
		destroy(removed);
	}

	/**
	 * Calls the filter's destroy, which may not stop the others from being destroyed.
	 */
	private static void destroy(FilterConfigImpl fconfig) {
		try {
			fconfig.filter.destroy();
		} catch (Throwable t) {
			if (HttpActivator.log != null)
				HttpActivator.log.error(NLS.fmt("[HTTP] Error destroying filter {0}", fconfig.id), t);
		}
		if (HttpActivator.LOG_DEBUG)
			HttpActivator.log.debug(NLS.fmt("[HTTP] Filter {0} removed", fconfig.id), null);
	}
}
