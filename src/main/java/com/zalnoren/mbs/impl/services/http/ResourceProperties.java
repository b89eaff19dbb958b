/*
 * Serves a static resource registered under an alias. The resource path plus the requested path
 * info is resolved to a URL through the alias's HttpContext and given a content type. The response
 * then gets either long-lived caching headers or a last-modified date plus conditional-request
 * checks, and the bytes are copied to the client for GET and POST. service works on the server's
 * own Request and Response and returns true only when no URL or input stream was found. service0
 * does the same through the servlet API for foreign objects, without the root-context type
 * fallback or a content length.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.text.DateFormat;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

class ResourceProperties extends AliasPropertiesImpl {

  /**
   * 364 days in milliseconds (52 × 7 × 86 400 000), added to the current time for the expires
   * header when caching is on.
   */
  private final static long YEAR = 31449600000L;

  /**
   * mime_unknown is compared by reference in the root-context fallback, which works because
   * getContentType returns this very constant when no type is found.
   */
  final static String mime_unknown = "content/unknown", mime_text = "text/html";

  public ResourceProperties(String alias, String resourceName,
    HttpContext httpContext, long bID) {
      super(alias, resourceName, httpContext, bID);
  }

  /**
   * Counts the resource's bytes by reading a second stream to its end, for connections that report
   * no length; returns -1 when openStream gives null.
   */
  private int getContentLength(URL url) throws IOException {
    InputStream is = url.openStream();
    if (is != null) {
      int contentLength = 0;
      Buffer bigBuffer = Buffer.getBigBuffer();
      try {
        int bytesRead;
        while ((bytesRead = is.read(bigBuffer.buff)) > -1) {
          contentLength += bytesRead;
        }
      } finally {
        bigBuffer.freeBuffer();
      }
      is.close();
      return contentLength;
    } else {
      return -1;
    }
  }

  /**
   * Asks the alias's HttpContext first, then the server's extension map, and falls back to
   * mime_unknown.
   */
  private String getContentType(String name) {
    String contentType = super.httpCtx.getMimeType(name);
    if (contentType == null) {
      contentType = HttpConstants.map.getContentTypeFor(name);
    }

    return contentType != null ? contentType : mime_unknown;
  }

  public boolean service(String pathInfo, Request request, Response response) throws IOException {
    String requestedResource;
    // Example: resource path "/www" with path info "/a.html" looks up "/www/a.html". With no
    // resource path, the path info alone is looked up and may be null.
    if (super.resourcePath == null) {
      requestedResource = pathInfo;
    } else {
      requestedResource = super.resourcePath;
      if (pathInfo != null) {
        requestedResource += pathInfo;
      }
    }
    // A URL already set on the request takes precedence over the context lookup.
    URL url = (request.url != null) ? request.url : super.httpCtx.getResource(requestedResource);
    if (url == null) {
      return true;
    }

    String contentType = getContentType(requestedResource);
    // Under the root context, whose getMimeType always returns null, a name with no known type is
    // retried with the URL's file part, such as the index.html a directory resolved to. A
    // directory URL itself is typed text/html.
    if (contentType == mime_unknown && super.httpCtx == HttpServiceFactory.rootCtx) {
      String fName = url.getFile();
      contentType = getContentType(fName);
      if (contentType == mime_unknown && HttpServiceFactory.rootCtx.isDir(new File(fName))) {
        contentType = mime_text;
      }
    }
    response.setContentType(contentType);

    URLConnection urlConn = url.openConnection();
    if (HttpConstants.resprops_cache) {
      response.headers.putDateHeader("expires", System.currentTimeMillis() + YEAR, false);
      response.headers.putHeader("cache-control", "public", false);
    } else {
      long lastModified = urlConn.getLastModified();
      // A file URL whose connection reports 0 falls back to the file's own timestamp.
      if (lastModified == 0L && url.getProtocol().equals("file")) {
        lastModified = new File(url.getFile()).lastModified();
      }
      if (lastModified > 0) {
        // HTTP dates carry whole seconds, so the conditional checks compare whole seconds too.
        lastModified -= lastModified % 1000;
        response.headers.putDateHeader("last-modified", lastModified, false);

        String ifModSince = (String) request.headers.get("if-modified-since");
        Object ifNoMatch = request.headers.get("if-none-match");
        Object ifRange = request.headers.get("if-range");
        // Any If-Range header skips the checks. If-Modified-Since is used only without
        // If-None-Match; otherwise If-Unmodified-Since is used only without If-Match. Example: a
        // resource modified at 5123 ms is truncated to 5000, so an If-Modified-Since parsing to
        // 5000 gives 304 and one parsing to 4000 serves the body. An unparsable date is ignored.
        if (ifRange == null) {
          if (ifModSince != null && ifNoMatch == null){
            try {
              if (DateFormat.parse(ifModSince) >= lastModified) {
                response.status = HttpServletResponse.SC_NOT_MODIFIED;
                return false;
              }
            } catch (Exception e) { }
          } else {
            String ifUnmodifiedSince = (String) request.headers.get("if-unmodified-since");
            Object ifMatch = request.headers.get("if-match");
            if (ifUnmodifiedSince != null && ifMatch == null){
              try {
                if (DateFormat.parse(ifUnmodifiedSince) < lastModified) {
                  response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "Precondition Failed");
                  return false;
                }
              } catch (Exception e) { }
            }
          }
        }
      }
    }

    // A content length is set only when chunking is off or request.version is 0, the connection
    // stays open, and ignore mode is off. If the connection reports no length, the whole resource
    // is read once to count it.
    if ((HttpConstants.resprops_doNotChunk || request.version == 0)
      && !response.requestClosesConnection && !response.ignoreMode) {
        int len = urlConn.getContentLength();
        if (len < 0) {
          response.setContentLength(getContentLength(url));
        } else {
          response.setContentLength(len);
        }
    }

    // GET and POST receive the body, HEAD only the headers, and any other method gets 501.
    if (Utils.compareByteArr(request.command, HttpConstants.GET, false) || Utils.compareByteArr(request.command, HttpConstants.POST, false)) {
      ServletOutputStream os;
      // In ignore mode, and when no URL was preset on the request, the bytes go to the direct
      // output stream.
      if (request.url == null && response.ignoreMode) {
        os = response.getDirectOutputStream();
      } else {
        os = response.getOutputStream();
      }
      InputStream is = urlConn.getInputStream();
      Buffer buffer = Buffer.getBuffer(HttpConstants.RESP_BUFFER_SIZE);
      try {
        int read = -1;
        do {
          try {
            // A null input stream ends the request with true and nothing written.
            if (is == null) return true;
            read = is.read(buffer.buff);
            if (read > -1) {
              os.write(buffer.buff, 0, read);
            }
          } catch (EOFException eof) {
            // EOFException is treated like the end of the stream.
            read = -1;
          }
        } while (read > -1);
      } finally {
        buffer.freeBuffer();
        // closed also when the client went away during the copy
        if (is != null) is.close();
      }
      os.flush();
    } else if (!Utils.compareByteArr(request.command, HttpConstants.HEAD, false)) {
      response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    return false;
  }

  /**
   * Servlet-API counterpart of service. Here the content type is set before the lookup,
   * getDateHeader returns -1 for an absent header, and the copy buffer has the response's buffer
   * size.
   */
  public void service0(String pathInfo, HttpServletRequest request, HttpServletResponse response) throws IOException {
    String requestedResource;
    if (super.resourcePath == null) {
      requestedResource = pathInfo;
    } else {
      requestedResource = super.resourcePath;
      if (pathInfo != null) {
        requestedResource += pathInfo;
      }
    }
    response.setContentType(getContentType(requestedResource));

    URL url = super.httpCtx.getResource(requestedResource);
    if (url == null) {
      return;
    }

    URLConnection urlConn = null;
    if (HttpConstants.resprops_cache) {
      response.setDateHeader("expires", System.currentTimeMillis() + YEAR);
      response.setHeader("cache-control", "public");
    } else {
      urlConn = url.openConnection();
      long lastModified = urlConn.getLastModified();
      if (lastModified > 0) {
        lastModified -= lastModified % 1000;
        response.setDateHeader("last-modified", lastModified);

        long ifModSince = request.getDateHeader("if-modified-since");
        String ifNoMatch = request.getHeader("if-none-match");
        String ifRange = request.getHeader("if-range");
        if (ifRange == null) {
          if (ifModSince > -1L && ifNoMatch == null){
            try {
              if (ifModSince >= lastModified) {
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;
              }
            } catch (Exception e) { }
          } else {
            long ifUnmodifiedSince = request.getDateHeader("if-unmodified-since");
            Object ifMatch = request.getHeader("if-match");
            if (ifUnmodifiedSince > -1L && ifMatch == null){
              try {
                if (ifUnmodifiedSince < lastModified) {
                  response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "Precondition Failed");
                  return;
                }
              } catch (Exception e) { }
            }
          }
        }
      }
    }

    String method = request.getMethod();
    if (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("POST")) {
      ServletOutputStream os = response.getOutputStream();
      // A fresh connection is opened for the body even when one was opened above for the dates.
      urlConn = url.openConnection();
      InputStream is = urlConn.getInputStream();
      byte[] buffer = new byte[response.getBufferSize()];
      int read = -1;
      try {
        do {
          try {
            read = is.read(buffer);
            if (read > -1) {
              os.write(buffer, 0, read);
            }
          } catch (EOFException eof) {
            read = -1;
          }
        } while (read > -1);
      } finally {
        is.close();
      }
    } else if (!method.equals("HEAD")) {
      response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }
  }

  /**
   * Copies alias, resource path, context and bundle id into a new instance.
   */
  public Object clone() { return new ResourceProperties(super.alias,
    super.resourcePath, super.httpCtx, super.bId);
  }

}
