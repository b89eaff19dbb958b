package com.zalnoren.mbs.impl.services.http;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * What Response.makeAnswer calls for every request when servlet filters are on
 * (HttpActivator.filters).
 */
interface Filters {

	/**
	 * Sends the request through the filters whose patterns match its URI, in ranking order, and
	 * then to Response.defaultResponse. Without a matching filter, the request goes straight to
	 * Response.defaultResponse.
	 */
	public void dispatch(HttpServletRequestImpl httpReq, HttpServletResponseImpl httpResp) throws IOException, ServletException;
}
