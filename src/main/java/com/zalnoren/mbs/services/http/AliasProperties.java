package com.zalnoren.mbs.services.http;

import org.osgi.service.http.HttpContext;

/**
 * Describes one registration of the HTTP service: a servlet or a set of resources. HttpHelper
 * returns one for every registered alias.
 */
public interface AliasProperties {

	/**
	 * Gets the alias the registration answers to, such as "/servlet" or "/*.do".
	 * @return the alias.
	 */
	public String getAlias();

	/**
	 * Gets the resource name given to registerResources.
	 * @return the resource path, or null for a servlet.
	 */
	public String getResourcePath();

	/**
	 * Gets the id of the bundle that made the registration.
	 * @return the bundle id.
	 */
	public long getBundleId();

	/**
	 * Gets the HttpContext of the registration.
	 * @return the context given at registration, or the default one created for it.
	 */
	public HttpContext getHttpContext();
}
