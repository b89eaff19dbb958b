package com.zalnoren.mbs.impl.services.http;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The chain of one request: walks the ranked filters from a start position and ends in
 * Response.defaultResponse with the request and response the last filter handed on.
 */
class FilterChainImpl implements FilterChain {

	/** the ranked filters, as they were when the request came in */
	private FilterConfigImpl[] filters;

	/** position of the next filter to call */
	private int next;

	/** the container's request, which Response.defaultResponse needs besides the wrapped one */
	private HttpServletRequestImpl req;

	/** the response behind the request */
	private Response response;

	FilterChainImpl(FilterConfigImpl[] filters, int next, HttpServletRequestImpl req, Response response) {
		this.filters = filters;
		this.next = next;
		this.req = req;
		this.response = response;
	}

	/**
	 * Each FilterConfigImpl checks its own pattern and context security and calls back here when
	 * it does not match, so every filter after the current one gets its turn. After the last
	 * filter the servlet or resource is served.
	 */
	public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		HttpServletRequest wreq = (HttpServletRequest)request;
		HttpServletResponse wres = (HttpServletResponse)response;
		if (next < filters.length) {
			filters[next++].doFilter(wreq, wres, this);
		} else {
			this.response.defaultResponse(req, wreq, wres);
		}
	}
}
