/*
 * Dispatches a request to the servlet or resource registered under one alias. A forward resets the
 * response first and finishes or closes it afterwards; an include flushes the response first and
 * adds the javax.servlet.include.* attributes. When both objects are this server's
 * HttpServletRequestImpl and HttpServletResponseImpl, the target runs on them directly, and their
 * parameters (and, for include, attributes) are saved before and restored after. Other
 * HttpServletRequest and HttpServletResponse objects are wrapped instead. Either way the alias's
 * HttpContext.handleSecurity must return true before the target runs, and the dispatch's query
 * string is merged with the request's current parameters.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.http.AliasProperties;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

class RequestDispatcherImpl implements RequestDispatcher {

  /**
   * Target URI and query string of this dispatcher. The URI becomes the servlet path for extension
   * aliases and the include request_uri attribute. The query string's parameters are merged into
   * the request's parameters during dispatch.
   */
  protected String requestURI = null;
  protected String queryString = null;
  private AliasProperties aliasProps;
  /**
   * Path below the alias. Resources resolve it against their resource path, forwarded servlets see
   * it as path info, and included ones see it as the include path_info attribute.
   */
  private String pathInfo;

  public RequestDispatcherImpl(AliasProperties aliasProps,
    String requestURI, String pathInfo, String queryString) {
      this.aliasProps = aliasProps;
      this.pathInfo = pathInfo;
      this.requestURI = requestURI;
      this.queryString = queryString;
  }

  public String toString() {
    return new StringBuffer()
      .append("RequestDispatcher: \r\n")
      .append("alias: ").append(aliasProps.getAlias()).append("\r\n")
      .append("pathInfo: ").append(pathInfo).append("\r\n")
      .append("requestUri: ").append(requestURI).append("\r\n")
      .append("servletPath: ").append(getNewServletPath(aliasProps, requestURI)).toString();
  }

  /**
   * Chooses the servlet path the target sees: for an extension alias (one containing "*.") it is
   * the whole request URI, otherwise the alias itself. Example: alias "*.jsp" with URI "/a/b.jsp"
   * gives "/a/b.jsp", while alias "/app" gives "/app" whatever the URI.
   */
  static String getNewServletPath(AliasProperties aliasProps, String requestURI) {
    String alias = aliasProps.getAlias();
    int i = alias.indexOf("*.");
    return i > -1 ? requestURI : alias;
  }

  /**
   * reset() clears anything the caller buffered so only the target's output is sent. Under the
   * servlet API it throws IllegalStateException if the response is already committed.
   */
  public void forward(ServletRequest req, ServletResponse res) throws IOException, ServletException {
    res.reset();
    HttpServletRequestImpl httpReq = null;
    HttpServletResponseImpl httpRes = null;
    if (req instanceof HttpServletRequestImpl) {
      httpReq = (HttpServletRequestImpl) req;
    }
    if (res instanceof HttpServletResponseImpl) {
      httpRes = (HttpServletResponseImpl) res;
    }
    if ((httpReq != null) && (httpRes != null)) {
      // internal implementation of api
      if (((AliasPropertiesImpl) aliasProps).httpCtx.handleSecurity(httpReq, httpRes)) {
        if (aliasProps instanceof ResourceProperties) {
          ((ResourceProperties) aliasProps).service(pathInfo, httpReq.request, httpRes.response);
        } else {
          // The internal request is changed in place so the target sees the new servlet path and
          // path info. Unlike the parameters, these two fields are not put back afterwards.
          httpReq.forwardedServletPath = getNewServletPath(aliasProps, requestURI);
          httpReq.request.pathInfo = pathInfo;
          Utils.initParameters(httpReq);
          // Parameters are initialised first so the table captured here is the request's own,
          // which is set back once the target returns.
          Hashtable old_parameters = httpReq.getParameters();
          if (queryString != null) {
            if (old_parameters != null) {
              // The clone is what gets restored, since the current table itself is handed to
              // aggregateParameters together with the parsed query.
              old_parameters = (Hashtable) old_parameters.clone();
            }
            httpReq.setParameters(Utils.aggregateParameters(HttpUtils.parseQueryString(queryString), httpReq.getParameters()));
          }
          ((ServletProperties) aliasProps).service(httpReq, httpRes);
          httpReq.setParameters(old_parameters);
        }
        // The response is finished only when the target was allowed to run; a refused security
        // check leaves it untouched.
        httpRes.response.finish();
      }
    } else { // external implementation of api
      HttpServletRequest httpServletReq = null;
      HttpServletResponse httpServletRes = null;
      if (req instanceof HttpServletRequest) {
        httpServletReq = (HttpServletRequest) req;
      }
      if (res instanceof HttpServletResponse) {
        httpServletRes = (HttpServletResponse) res;
      }
      if ((httpServletReq != null) && (httpServletRes != null)) {
        if (((AliasPropertiesImpl) aliasProps).httpCtx.handleSecurity(httpServletReq, httpServletRes)) {
          if (aliasProps instanceof ResourceProperties) {
            ((ResourceProperties) aliasProps).service0(pathInfo, httpServletReq, httpServletRes);
          } else {
            // The wrapper carries the new servlet path, the path info and the merged parameters; a
            // forward passes no attribute table.
            httpServletReq = new HttpServletRequestWrapper(httpServletReq, getNewServletPath(aliasProps, requestURI), pathInfo, collectParams(queryString, httpServletReq), null);
            ((ServletProperties) aliasProps).service(httpServletReq, httpServletRes);
          }
          // try to flush and close the response
          try {
            res.flushBuffer();
          } catch (IllegalStateException f) {/* nop */}
          // getWriter() throws IllegalStateException when the target used getOutputStream(), so
          // the stream is flushed and closed instead. IOExceptions and IllegalStateExceptions here
          // are ignored.
          try {
            PrintWriter writer = res.getWriter();
            writer.flush();
            writer.close();
          } catch (IllegalStateException e) {
            try {
              ServletOutputStream stream = res.getOutputStream();
              stream.flush();
              stream.close();
            } catch (IllegalStateException f) {/* nop */
            } catch (IOException f) {/* nop */ }
          } catch (IOException e) {/* nop */ }
        }
      } else {
        throw new IllegalStateException("HttpServletRequest and HttpServletResponse necessary!");
      }
    }
  }

  /**
   * Builds the parameter table for a wrapped request by combining two tables through
   * aggregateParameters. One is the dispatch's query string parsed into name to value-array
   * entries; the other holds every parameter of the request. Either table is null when it has
   * nothing, as with no query string or a request without parameters.
   */
  private Hashtable collectParams(String queryStr, HttpServletRequest req) {
    Hashtable query = null;
    if (queryStr != null) {
      query = HttpUtils.parseQueryString(queryStr);
    }

    Hashtable params = null;
    Enumeration e = req.getParameterNames();
    String key = null;
    while (e.hasMoreElements()) {
      if (params == null) {
        // Created only on the first parameter, so a request without parameters passes null rather
        // than an empty table.
        params = new Hashtable(5, (float) 1.0);
      }
      key = (String) e.nextElement();
      params.put(key, req.getParameterValues(key));
    }

    return Utils.aggregateParameters(query, params);
  }

  public void include(ServletRequest req, ServletResponse res) throws IOException, ServletException {
    res.flushBuffer();
    HttpServletRequestImpl httpReq = null;
    HttpServletResponseImpl httpRes = null;
    if (req instanceof HttpServletRequestImpl) {
      httpReq = (HttpServletRequestImpl) req;
    }
    if (res instanceof HttpServletResponseImpl) {
      httpRes = (HttpServletResponseImpl) res;
    }
    if ((httpReq != null) && (httpRes != null)) {
      // internal implementation of api
      httpRes.response.setIgnoreMode(true);
      // The ignore mode switched on just above is cleared in the outer finally. While it is on,
      // ResourceProperties.service sets no content length and, when request.url is null, writes
      // through getDirectOutputStream.
      try { // finally part!
        if (((AliasPropertiesImpl) aliasProps).httpCtx.handleSecurity(httpReq, httpRes)) {
          if (aliasProps instanceof ResourceProperties) {
            ((ResourceProperties) aliasProps).service(pathInfo, httpReq.request, httpRes.response);
          } else {
            Utils.initParameters(httpReq);
            Hashtable old_parameters = httpReq.getParameters();
            // The attribute table is cloned and set back in the finally, so the include attributes
            // set below do not stay on the caller's request. The parameters are restored the same
            // way.
            Hashtable old_attributes = httpReq.attributes;
            try { // finally part!
              if (old_attributes != null) { // copy old attributes!
                old_attributes = (Hashtable) old_attributes.clone();
              }
              req.setAttribute("javax.servlet.include.request_uri", requestURI);
              if (queryString != null) {
                req.setAttribute("javax.servlet.include.query_string", queryString);
                if (old_parameters != null) { // copy old parameters!
                  old_parameters = (Hashtable) old_parameters.clone();
                }
                // Here the cloned table is passed to aggregateParameters and is also the table the
                // finally restores.
                httpReq.setParameters(Utils.aggregateParameters(HttpUtils.parseQueryString(queryString), old_parameters));
              }
              if (pathInfo != null) {
                req.setAttribute("javax.servlet.include.path_info", pathInfo);
              }
              req.setAttribute("javax.servlet.include.servlet_path", getNewServletPath(aliasProps, requestURI));
              ((ServletProperties) aliasProps).service(httpReq, httpRes);
            } finally {
              httpReq.setParameters(old_parameters);
              httpReq.attributes = old_attributes;
            }
          }
        }
      } finally {
        httpRes.response.setIgnoreMode(false);
      }
    } else { // external implementation of api
      HttpServletRequest httpServletReq = null;
      HttpServletResponse httpServletRes = null;
      if (req instanceof HttpServletRequest) {
        httpServletReq = (HttpServletRequest) req;
      }
      if (res instanceof HttpServletResponse) {
        httpServletRes = (HttpServletResponse) res;
      }
      if ((httpServletReq != null) && (httpServletRes != null)) {
        // The security check and the included target get a wrapper around the caller's response
        // rather than the response itself.
        httpServletRes = new HttpServletResponseWrapper(httpServletRes);
        if (((AliasPropertiesImpl) aliasProps).httpCtx.handleSecurity(httpServletReq, httpServletRes)) {
          if (aliasProps instanceof ResourceProperties) {
            ((ResourceProperties) aliasProps).service0(pathInfo, httpServletReq, httpServletRes);
          } else {
            // Every attribute of the caller's request is copied into a fresh table and the include
            // attributes are added to that copy, so no attribute is set on the caller's request
            // object.
            Hashtable attribs = new Hashtable(6, (float) 1.0);
            Enumeration e = httpServletReq.getAttributeNames();
            String key = null;
            while (e.hasMoreElements()) {
              key = (String) e.nextElement();
              attribs.put(key, httpServletReq.getAttribute(key));
            }
            attribs.put("javax.servlet.include.request_uri", requestURI);
            if (queryString != null) {
              attribs.put("javax.servlet.include.query_string", queryString);
            }
            if (pathInfo != null) {
              attribs.put("javax.servlet.include.path_info", pathInfo);
            }
            attribs.put("javax.servlet.include.servlet_path", getNewServletPath(aliasProps, requestURI));
            Hashtable params = collectParams(queryString, httpServletReq);
            // Null servlet path and path info are passed; the include's values travel as
            // attributes.
            httpServletReq = new HttpServletRequestWrapper(httpServletReq, null, null, params, attribs);
            ((ServletProperties) aliasProps).service(httpServletReq, httpServletRes);
          }
        }
      } else {
        throw new IllegalStateException("HttpServletRequest and HttpServletResponse necessary!");
      }
    }
  }

}
