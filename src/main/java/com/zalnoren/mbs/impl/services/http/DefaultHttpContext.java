/*
 * Default HttpContext for one bundle: it authenticates requests with HTTP Basic credentials
 * checked against the UserAdmin service, and loads resources from the owning bundle. When
 * HttpActivator.security is set, getResource runs the bundle lookup through
 * AccessController.doPrivileged with this object as the action, so the resource name reaches run()
 * through the shared name field, guarded by lock() and unlock().
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.encode.Base64;

import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

/**
 * <p>
 * This class implements the default http context.
 * 
 */
class DefaultHttpContext implements HttpContext, PrivilegedExceptionAction {

  /**
   * The owner of the context.
   */
  private Bundle bOwner;
  
  /**
   * The fully qualified name of the UserAdmin class.
   */
  private static final String USER_ADMIN_CLASS = (DefaultHttpContext.userAdminClass == null ? (DefaultHttpContext.userAdminClass = loadClass("org.osgi.service.useradmin.UserAdmin")) : DefaultHttpContext.userAdminClass).getName();
  
  /**
   * Resource name handed from doPriviliged to run(); it is shared by all callers, so it is only
   * written while the lock is held.
   */
  String name;
  int waiting;
  boolean locked = false;
  Object lock = new Object();
  
  /**
   * Cached UserAdmin class, filled in while USER_ADMIN_CLASS is initialized; loadClass turns a
   * missing class into NoClassDefFoundError.
   */
  static Class userAdminClass;

  /**
   * Constructor.
   */
  public DefaultHttpContext(Bundle bundle) {
    bOwner = bundle;
  }

  /**
   * Method for security handling of the default http context.
   */
  public boolean handleSecurity(HttpServletRequest req, HttpServletResponse res)
    throws IOException {
    return handleSecurityBasic(req, res);
  }

  /**
   * Basic method for handling the security of the default http context.
   */
  static boolean handleSecurityBasic(HttpServletRequest req, HttpServletResponse res)
    throws IOException {
    // With anonymous connections enabled, every request passes without any Authorization header
    // check.
    if (HttpConstants.anonymousConnect) {
      return true;
    }
    String auth = req.getHeader("Authorization");
//if there is no authorization header send request for it
    if (auth == null) {
      // With no header yet, the 401 reply carries a Basic challenge with the server name as realm,
      // asking the client to send credentials.
      res.setHeader("WWW-Authenticate", "Basic realm=\"" + req.getServerName() + "\"");
      res.sendError(HttpServletResponse.SC_UNAUTHORIZED,
        "Authorization Required");
      return false;
    }
    ServiceReference ref = null;
    BundleContext bc = HttpServiceFactory.bc;
    try {
//get the creditentials
      auth = auth.substring(auth.indexOf("Basic") + 6).trim();
      // Offset 6 skips the word Basic and one space; the rest is Base64-decoded and read with the
      // configured char encoding.
      String creditentials = new String(Base64.decode(Utils.asciiGetBytes(auth)),
        HttpConstants.charEncoding);
      int sep = creditentials.indexOf(':');
      if (sep > -1 && sep < creditentials.length()) {
        String name = creditentials.substring(0, sep);
        String pass = null;
        // For "alice:secret" sep is 5, so name is "alice" and pass is "secret"; for "alice:" the
        // pre-increment makes sep 6, equal to the length, and pass stays null, which fails the
        // check below.
        if (++sep < creditentials.length()) {
          pass = creditentials.substring(sep);
        }
        ref = bc.getServiceReference(USER_ADMIN_CLASS);
        UserAdmin ua = null;
        User user = null;
        if (ref != null) {
          ua = (UserAdmin)bc.getService(ref);
        }
        if (ua != null) {
          user = ua.getUser("username", name);
        }
        // Success requires the UserAdmin service, a user whose username property matches, and a
        // matching password credential; the user's authorization is then stored on the request.
        if (ua != null && user != null && pass != null && user.hasCredential("password", pass)) {
          req.setAttribute("org.osgi.service.http.authentication.type", "Basic");
          req.setAttribute("org.osgi.service.http.authentication.remote.user", name);
          req.setAttribute("org.osgi.service.useradmin.authorization",
            ua.getAuthorization(user));
          res.setHeader("pragma", "no-cache");
          return true;
        }
      }
    } catch (Exception exp) {
      HttpActivator.log.error("[HTTP] Error while trying to process authorization!", exp);
    } finally {
      if (ref != null) {
        bc.ungetService(ref);
      }
    }
    // Any other outcome, such as a missing colon, an unknown user or an exception, ends in 403.
    res.sendError(HttpServletResponse.SC_FORBIDDEN, "Authorization Failed!");
    return false;
  }

  /**
   * Method for getting of resources from the jar file.
   */
  public URL getResource(String name) {
    URL url = null;
    if (HttpActivator.security) {
      try {
        url = (URL)doPriviliged(name);
      } catch (PrivilegedActionException e) {
      }
    } else {
      url = bOwner.getResource(name);
    }
    return url;
  }
  
  /**
   * Returns no MIME type for the given name.
   */
  public String getMimeType(String name) {
    return null;
  }
  
  Object doPriviliged(String name) throws PrivilegedActionException {
    lock();
    this.name = name;
    // doPrivileged calls run() on this thread, which takes the name, clears it and releases the
    // lock before loading the resource, so only the handoff is serialized.
    return AccessController.doPrivileged(this);
  }
  
  public Object run() throws Exception {
    String name = this.name;
    this.name = null;
    unlock();
    return bOwner.getResource(name);
  }
  
  void lock() {
    synchronized (lock) {
      while (locked) {
        try {
          waiting++;
          lock.wait();
        } catch (Throwable exp) {}
        waiting--;
      }
      locked = true;
    }
  }
  
  void unlock() {
    synchronized (lock) {
      locked = false;
      if (waiting > 0) {
        lock.notifyAll();
      }
    }
  }
  
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
