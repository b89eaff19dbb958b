package com.zalnoren.mbs.services.http;

import java.util.Set;

/**
 * HttpContext extension.
 */
public interface HttpContext extends org.osgi.service.http.HttpContext {
	/**
	 *   Gets the list of resource paths for a resource name.
	 *  @param name is the name of the resource.
	 *  @return The method returns a Set containing the paths to 
	 *  resources whose longest sub-path matches the name given,
	 *  or null if no resources were found.
	 */ 
	public Set getResourcePaths(String name);

}
