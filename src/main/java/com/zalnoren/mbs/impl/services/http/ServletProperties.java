package com.zalnoren.mbs.impl.services.http;

import java.io.IOException;
import java.util.Dictionary;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

/**
 * Holds properties for servlets.
 */
class ServletProperties extends AliasPropertiesImpl
{
	/** Init params */
	private Dictionary initparams;
	/** Reference to Servlet */
	Servlet servlet = null;
		
	
	/**
	 * Constructor
	 * 
	 * @param alias servlet's alias path
	 * @param servlet servlet instance
	 * @param initparams initialization parameters for servlet
	 */
	public ServletProperties(String alias, Servlet servlet, Dictionary initparams, HttpContext httpCtx, long bId) {
		super(alias, null, httpCtx, bId);
		this.servlet = servlet;
		this.initparams = initparams;
	}


	public Servlet getServlet() {
		return servlet;
	}
	
	public Dictionary getInitParams() {
		return initparams;
	}
	
	/**
     * Dispatches the request to the servlet; a SingleThreadModel servlet
     * is served by a new instance of its class.
     *  
	 * @param req containing the client request
	 * @param res containing the servlet response
	 */
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		// check if SingleThreadModel is implemented
		if (servlet instanceof SingleThreadModel) {
			try {
				// create new Servlet instance of the same class
				Servlet newServlet = (Servlet) servlet.getClass().newInstance();
				ServletConfig sc = servlet.getServletConfig();
				newServlet.init(sc);
				try {
					newServlet.service(req, res);
				} finally {
					// the instance serves this request only
					newServlet.destroy();
				}
			}
			catch (IllegalAccessException iae) {
				throw new ServletException(iae);
			}
			catch (InstantiationException ie) {
				throw new ServletException(ie);
			}
		} 
		else {
			servlet.service(req, res);
		}
	}
		
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public Object clone()
	{
		return new ServletProperties(alias, servlet, initparams, httpCtx, bId);
	}
}
