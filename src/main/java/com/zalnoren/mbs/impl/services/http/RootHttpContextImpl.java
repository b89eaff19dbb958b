/*
 * HttpContext serving files from the directory given by the user.dir property (default ".").
 * getResource resolves a name below it and returns null for empty names, for names whose canonical
 * path leaves it, and for missing files. For a directory it returns its index.html or, unless
 * listing is disabled, the directory itself. When HttpActivator.security is set, each file check
 * runs inside AccessController.doPrivileged with this object as the action; lock and unlock hand
 * over the fields carrying the check one thread at a time. handleSecurity can add a no-cache
 * header before deferring to DefaultHttpContext.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.common.PropertyUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.service.http.HttpContext;

class RootHttpContextImpl implements HttpContext, PrivilegedExceptionAction {
  public static final String DEFAULT_FILE = "index.html";
  public static final String REDIRECT_START = "com.zalnoren.mbs.startpage";
  public static final String REDIRECT_UPDATE = "com.zalnoren.mbs.updatepage";

  /**
   * Always null, so ResourceProperties falls back to its extension map and to the URL's file name.
   */
  public String getMimeType(String name) {
    return null;
  }

  public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) throws IOException {
    if (HttpConstants.rootDirNoCache) {
      response.setHeader("pragma", "no-cache");
    }
    return DefaultHttpContext.handleSecurityBasic(request, response);
  }

  /**
   * Static and set by every constructor, so the most recently built instance decides the base for
   * all, including the static isInsideUserDir.
   */
  static File userDir = null;
  Bundle sysBundle;
  static final int EXISTS = 1;
  static final int IS_DIRECTORY = 2;

  public RootHttpContextImpl() {
    String userDirName = PropertyUtils.getProperty(HttpActivator.bc, "user.dir", ".");

    if (File.separatorChar != '/') {
      userDirName = userDirName.replace('/', File.separatorChar);
    }

    userDir = new File(userDirName);
    sysBundle = HttpActivator.bc.getBundle(0L);
  }

  /**
   * Example: with the startup property set to "start.html" and a root resource "/r", the page is
   * "/r/start.html"; the result is null when the property is unset.
   */
  public static String getDefaultRedirectPage(boolean starting) {
    String prop = starting ? REDIRECT_START : REDIRECT_UPDATE;
    String location = HttpActivator.bc.getProperty(prop);
    return (location != null) ? (HttpConstants.rootDirResource + '/' + location) : null;
  }

  public URL getResource(String name) {
    try {
      if (name.length() == 0) {
        return null;
      }

      if (File.separatorChar != '/') {
        name = name.replace('/', File.separatorChar);
      }

      File f = new File(userDir, name);
      boolean inside = false;
      // A PrivilegedActionException leaves inside false, so the name is refused.
      if (HttpActivator.security) {
        try {
          inside = ((Boolean) doPriviliged(3, f)).booleanValue();
        } catch (PrivilegedActionException pae) { }
      } else {
        inside = isInsideUserDir(f);
      }
      if (!inside) {
        return null;
      }

      boolean exists = false;
      boolean isDir = false;
      if (HttpActivator.security) {
        try {
          exists = ((Boolean) doPriviliged(EXISTS, f)).booleanValue();
          isDir = exists ? ((Boolean) doPriviliged(IS_DIRECTORY, f)).booleanValue() : false;
        } catch (PrivilegedActionException pae) { }
      } else {
        exists = f.exists();
        isDir = exists ? f.isDirectory() : false;
      }

      if (!exists) {
        return null;
      }

      boolean defaultFileExists = false;
      File defaultFile = null;
      if (isDir) {
        defaultFile = new File(f, DEFAULT_FILE);
        if (HttpActivator.security) {
          try {
            defaultFileExists = ((Boolean) doPriviliged(EXISTS, defaultFile)).booleanValue();
          } catch (PrivilegedActionException pae) { }
        } else {
          defaultFileExists = defaultFile.exists();
        }
      }
      // Directories resolve to their index.html if present, else to the directory URL, or to null
      // when directory listing is disabled.
      URL url = isDir ?
        (defaultFileExists ? defaultFile.toURL() : (HttpConstants.disableDirlList ? null : f.toURL())) :
          f.toURL();
      return url;
    } catch (Exception e) {
      // Any failure is logged and treated as not found.
      HttpActivator.log.error("[HTTP] Error in RootHttpContextImpl!", e);
      return null;
    }
  }

  /**
   * Compares canonical paths, which resolve "..", so "a/../../x" falls outside. The separator is
   * appended so that base "/srv/www" does not admit "/srv/www2".
   */
  private static boolean isInsideUserDir(File f) throws IOException {
    String base = userDir.getCanonicalPath();
    String path = f.getCanonicalPath();
    if (path.equals(base)) {
      return true;
    }
    if (!base.endsWith(File.separator)) {
      base += File.separator;
    }
    return path.startsWith(base);
  }

  /**
   * If the privileged call fails, the check is repeated directly.
   */
  boolean isDir(File f) {
    if (HttpActivator.security) {
      try {
        return ((Boolean) doPriviliged(IS_DIRECTORY, f)).booleanValue();
      } catch (PrivilegedActionException pae) { }
    }
    return f.isDirectory();
  }

  //------------------------------------------
  // begin fields + methods serializing the use
  // of type and f by run()
  int type;
  /**
   * type and f carry one request from doPriviliged to run(); the lock is held from setting them
   * until run() has copied them.
   */
  File f;
  boolean locked = false;
  Object lock = new Object();
  int waiting;

  Object doPriviliged(int type, File f) throws PrivilegedActionException {
    lock();
    this.type = type;
    this.f = f;
    return AccessController.doPrivileged(this);
  }

  /**
   * Code 3 checks containment, EXISTS checks existence, and anything else is a directory test. The
   * lock is released right after the fields are copied, before the file system call.
   */
  public Object run() throws Exception {
    int type = this.type;
    File f = this.f;
    this.f = null;
    unlock();
    if (type == 3) {
      return new Boolean(isInsideUserDir(f));
    }
    return new Boolean(type == EXISTS ?
      f.exists() : f.isDirectory());
  }

  /**
   * Blocks while another thread holds the lock, counting waiters so unlock notifies only when
   * someone waits. Throwables raised during wait are swallowed.
   */
  void lock() {
    synchronized (lock) {
      while (locked) {
        try {
          waiting++;
          lock.wait();
        } catch (Throwable t) { }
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
  // end fields + methods serializing the use
  // of type and f by run()
  //------------------------------------------

}
