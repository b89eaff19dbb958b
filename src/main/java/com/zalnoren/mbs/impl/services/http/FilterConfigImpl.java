/*
 * Holds one registered servlet filter with its URI regex, ranking, init parameters and servlet
 * context, and serves as that filter's FilterConfig. doFilter decides per request whether the
 * filter runs: matching URIs go through the context's security check and then the filter, while
 * others go straight on down the chain.
 */
package com.zalnoren.mbs.impl.services.http;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;

class FilterConfigImpl implements FilterConfig {
  String id;
  int ranking;
  Filter filter;
  Hashtable local_initParams;
  ServletContextImpl scontext;
  Pattern pattern;
  Bundle owner;

  FilterConfigImpl(Filter filter, String spattern, Hashtable local_initParams, int ranking, ServletContextImpl scontext, long fid, Bundle owner) throws ServletException {
this.filter = filter;
// A malformed pattern throws PatternSyntaxException here, before the filter is initialized.
this.pattern = Pattern.compile(spattern);
this.local_initParams = local_initParams;
this.ranking = ranking;
this.scontext = scontext;
this.id = "servlet_filter_" + (fid++);
this.owner = owner;
// init runs last so the filter sees a fully set configuration; an exception from it aborts
// construction.
filter.init(this);
  }

  /* (non-Javadoc)
  * @see javax.servlet.FilterConfig#getFilterName()
  */
  public String getFilterName() {
return id;
  }

  /* (non-Javadoc)
  * @see javax.servlet.FilterConfig#getInitParameter(java.lang.String)
  */
  public String getInitParameter(String name) {
return (String)local_initParams.get(name);
  }

  /* (non-Javadoc)
  * @see javax.servlet.FilterConfig#getInitParameterNames()
  */
  public Enumeration getInitParameterNames() {
return local_initParams.keys();
  }

  /* (non-Javadoc)
  * @see javax.servlet.FilterConfig#getServletContext()
  */
  public ServletContext getServletContext() {
return scontext;
  }

  void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChainImpl chain) throws ServletException, IOException {
String uri = req.getRequestURI();
// A null request URI is matched as "/".
if(uri == null){
uri = "/";
}
// matches() requires the whole URI to fit: "/app/.*" matches "/app/x" but not "/other/app/x".
if(pattern.matcher(uri).matches()){
if(scontext.httpContext.handleSecurity(req, res)){
filter.doFilter(req, res, chain);
} else {
res.sendError(HttpServletResponse.SC_FORBIDDEN);
}
} else {
chain.doFilter(req, res);
}
  }
}
