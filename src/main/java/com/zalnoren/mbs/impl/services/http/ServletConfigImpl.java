package com.zalnoren.mbs.impl.services.http;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * Implementation of {@link ServletConfig} interface.
 */
class ServletConfigImpl implements ServletConfig 
{
	/** ServletProperties instance */
	private ServletProperties servletProps;
	/** ServletContext instance */
	private ServletContext servletContext;
	
	
	/**
	 * Constructor
	 */
	public ServletConfigImpl(ServletProperties servletProps, ServletContext context) {
		this.servletProps = servletProps;
		this.servletContext = context;
	}
	
	/**
	 * Method that returns ServletContext.
	 */
	public ServletContext getServletContext() {
		return servletContext;
	}

	/**
	 * Method that returns Servlet initialization parameters.
	 */
	public String getInitParameter(String name) {
		Dictionary d = servletProps.getInitParams();
		if (d != null) {
			return (String)d.get(name);
		}
		return null;
	}

	/**
	 * Method that returns Servlet initialization parameter names.
	 */
	public Enumeration getInitParameterNames() {
		Dictionary d = servletProps.getInitParams();
		if (d != null) {
			return d.keys();
		}
		return new Vector(0).elements();
	}

	/**
	 * Method that returns servlet name.
	 */
	public String getServletName() {
		return servletProps.getServlet().getClass().getName();
	}
}
