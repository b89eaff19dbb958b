package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 * <p>
 * This class is an implementation of the interface javax.servlet.http.HttpSession.
 *
 * @see javax.servlet.http.HttpSession
 */
public class ApplicationSession implements HttpSession, TimerListener {

  /**
   * The default session's time out in seconds.
   */
  public static int sessionTimeout = 30 * 60;

  /**
   * Counter associated with this session.
   */
  protected int counter = 0;

  /**
   * Hashtable that makes map between the sessions attributes.
   */
  private Hashtable values = null;

  /**
   * The session's identifier.
   */
  private String id;

  /**
   * The date and session's creation time.
   */
  private long creationTime;

  /**
   * The ticks values before last accessed and after last accessed.
   */
  private long thisAccessTime, lastAccessed;

  /**
   * The session's inactive interval in seconds.
   */
  int inactiveInterval = 0;

  /**
   * A <b>boolean</b> flag that indicates whether this session instance is valid.
   */
  private boolean valid;

  /**
   * A hash table containing all sessions that are handled by the session manager of the server.
   */
  private Hashtable sessions;

  /**
   * The reference to the current {@link Request} instance.
   */
  private Request request;

  /**
   * The cookie that corresponds to this session.
   */
  Cookie sessionCookie;

  /**
   * The default implementation of the interface javax.servlet.HttpSession.
   *
   * @param sessionId the id for the current session.
   * @param sessions the table containing all handled (by the session manager) sessions.
   * @see javax.servlet.http.HttpSession
   */
  public ApplicationSession(Request request, String sessionId, Hashtable sessions) {
    // The request is kept only so getServletContext can delegate to it.
    this.request = request;
    this.sessions = sessions;
    this.id = sessionId;
    valid = true;
    values = new Hashtable(5, 0.8f);
    inactiveInterval = sessionTimeout;
    // accessed() stamps thisAccessTime and starts the inactivity timer.
    accessed();
    // All three times start out equal, so isNew() is true until the next access moves
    // thisAccessTime.
    lastAccessed = creationTime = thisAccessTime;
  }

  /**
   * When checkAliasForLastAccess is on and the session's "dontmark" alias equals the current
   * alias, the request does not count as an access. Neither the times nor the timeout timer are
   * refreshed. getAttribute throws IllegalStateException here if the session is already invalid.
   */
  protected void accessed(String currentAlias) {
    if (HttpConstants.checkAliasForLastAccess) {
      String channelAlias = (String)getAttribute("com.zalnoren.session.dontmark.alias");
      if (channelAlias != null && channelAlias.equals(currentAlias)) {
        if (HttpActivator.LOG_DEBUG) {
          HttpActivator.log.debug(NLS.fmt("[HTTP] Session will be not marked accessed, id {0}, channelAlias {1}, current {2}", id, channelAlias, currentAlias), null);
        }
        return;
      }
    }
    accessed();
  }
  
  private final void accessed() {
    // The old current time moves to lastAccessed, so getLastAccessedTime reports the access before
    // this one.
    lastAccessed = thisAccessTime;
    thisAccessTime = Time.getTick();
    // Only valid sessions with a positive interval get a timer. Zero or negative means the session
    // never expires by timeout.
    if (valid && inactiveInterval > 0) {
      try {
        // The seconds are widened to long before multiplying, e.g. 1800 s gives 1,800,000 ms, so
        // large intervals do not overflow int. A RuntimeException, such as a null
        // ServerManager.timer, is ignored.
        ServerManager.timer.addNotifyListener(this, 5, 0,
          inactiveInterval * 1000L, 0);
      } catch (RuntimeException npe) {
        // the timer may not be available
      }
    }
  }

  /**
   * Gets the id of this session.
   *
   * @return this session's identifier.
   * @see javax.servlet.http.HttpSession#getId()
   */
  public String getId() {
    return id;
  }

  /**
   * Gets the started time of this session.
   *
   * @throws IllegalStateException if the session is invalidated before.
   * @see javax.servlet.http.HttpSession#getCreationTime()
   */
  public final long getCreationTime() {
    if (valid) {
      return creationTime;
    }
    throw new IllegalStateException("Method called on an invalid session!");
  }

  /**
   * This method is depreciated in the servlet specification
   * and it always returns null.
   *
   * @see javax.servlet.http.HttpSession#getSessionContext()
   * @deprecated
   */
  public HttpSessionContext getSessionContext() {
    return null;
  }

  /**
   * Gets the last time this session is accessed before the current one.
   *
   * @see javax.servlet.http.HttpSession#getLastAccessedTime()
   */
  public long getLastAccessedTime() {
    return lastAccessed;
  }

  /**
   * Invalidates the current session, unbinds any objects bound
   * to it if they implements the javax.servlet.http.HttpSessionBindingListener.
   *
   * @throws IllegalStateException if the session is invalidated before.
   * @see javax.servlet.http.HttpSession#invalidate()
   */
  public void invalidate() {
    if (valid) {
      setInvalid(true);
    } else {
      throw new IllegalStateException("Method called on an invalid session!");
    }
  }

  /**
   * Invalidates the current session. This method is also called from the timer
   * when the current session must be disposed.
   */
  protected void setInvalid(boolean removeListener) {
    // Cleared first, so every attribute method called from an unbound listener below throws
    // IllegalStateException.
    valid = false;
    // Keys and elements of the same Hashtable are walked in step, relying on both enumerations
    // using the same order. The table itself is left unchanged.
    Enumeration keys = values.keys();
    Enumeration attributes = values.elements();
    while (keys.hasMoreElements()) {
      String name = (String)keys.nextElement();
      //even if removeAttribute() is called here fireUnBoundEvent()
      //will be called for another time with the same parameters.
      //That's why we wouldn't call removeAttribute().
      Object value = attributes.nextElement();
      // removeAttribute would throw here anyway, since valid is already false.
      fireUnBoundEvent(value, name);
    }
    // Drops the session from the shared table, so it can no longer be found by its id.
    sessions.remove(id);
    // false when called from the timer callback, where no removal from the timer is requested.
    if (removeListener) {
      try {
        ServerManager.timer.removeListener(this, 0);
      } catch (RuntimeException npe) {
        // the timer may not be available
      }
    }
  }

  /**
   * Returns true if the session is created and false otherwise.
   *
   * @throws IllegalStateException if the session is invalidated before.
   * @see javax.servlet.http.HttpSession#isNew()
   */
  public final boolean isNew() {
    if (!valid) {
      throw new IllegalStateException("Method called on an invalid session!");
    }
    return thisAccessTime == creationTime;
  }

  /**
   * Gets the valid flag of this session.
   *
   * @see javax.servlet.http.HttpSession
   */
  protected final boolean isValid() {
    return valid;
  }

  /**
   * Binds the key-value pair into this session and
   * fires the bound event if the stored object implements
   * the javax.servlet.http.HttpSessionBindingListener.
   *
   * @deprecated
   * @see #setAttribute(String,Object)
   */
  public final void putValue(String key, Object value) {
    setAttribute(key, value);
  }

  /**
   * Binds the key-value pair into this session and
   * fires the bound event if the stored object implements
   * the javax.servlet.http.HttpSessionBindingListener.
   *
   * @see javax.servlet.http.HttpSession#setAttribute(String,Object)
   * @throws IllegalStateException if the session is invalidated before.
   * @see javax.servlet.http.HttpSessionBindingListener
   */
  public final void setAttribute(String key, Object value) {
    if (!valid) {
      throw new IllegalStateException("Method called on an invalid session!");
    }
    // A null value means remove, which fires the unbound event for the old value.
    if (value == null) {
      this.removeAttribute(key);
      return;
    }
    // The replaced value is unbound before the new one is bound. Exceptions from valueUnbound are
    // swallowed, but those from valueBound propagate after the value is already stored.
    if (values.containsKey(key)) {
      fireUnBoundEvent(values.get(key), key);
    }
    values.put(key, value);
    fireBoundEvent(value, key);
  }

  private final void fireBoundEvent(Object value, String key) {
    if (value instanceof HttpSessionBindingListener) {
      ((HttpSessionBindingListener)value).valueBound(
          new HttpSessionBindingEvent(this, key));
    }
  }

  private final void fireUnBoundEvent(Object value, String key) {
    if (value instanceof HttpSessionBindingListener) {
      // Listener failures are swallowed so one bad listener cannot stop invalidation or
      // replacement.
      try{
        ((HttpSessionBindingListener)value).valueUnbound(
            new HttpSessionBindingEvent(this, key));
      } catch (Throwable t) {
        //bundles can throw Exceptions and we must handle them
      }
    }
  }

  /**
   * Gets the value by the specified key.
   *
   * @return the stored value into requested if there is some.
   * @see javax.servlet.http.HttpSession#getValue(String)
   * @deprecated
   * @see #getAttribute(String)
   */
  public final Object getValue(String key) {
    return getAttribute(key);
  }

  /**
   * Gets the value by the specified key.
   *
   * @return the stored value into requested key, if there is some.
   * @see javax.servlet.http.HttpSession#getAttribute(String)
   * @throws IllegalStateException if the session is invalidated before.
   */
  public final Object getAttribute(String key) {
    if (!valid) {
      throw new IllegalStateException("Method called on an invalid session!");
    }
    return values.get(key);
  }

  /**
   * Returns an array with the stored keys.
   *
   * @return an array of the keys stored in this session.
   * @see javax.servlet.http.HttpSession#getValueNames()
   * @deprecated
   */
  public final String[] getValueNames() {
    // The array is sized from the table before enumerating. getAttributeNames throws on an invalid
    // session.
    String[] ret = new String[values.size()];
    int i = 0;
    Enumeration keys = getAttributeNames();
    while (keys.hasMoreElements()) {
      ret[i++] = (String)keys.nextElement();
    }
    return ret;
  }

  /**
   * Removes the appropriate pair <i>(key, value)</i> and
   * fires the unbound event if the object that is stored in
   * this session implements the javax.servlet.http.HttpSessionBindingListener.
   *
   * @see javax.servlet.http.HttpSession#removeAttribute(String)
   * @see #removeAttribute(String)
   * @deprecated
   */
  public final void removeValue(String key) {
    removeAttribute(key);
  }

  /**
   * Sets the maximum of inactive interval for this session.
   *
   * @see javax.servlet.http.HttpSession#setMaxInactiveInterval(int)
   */
  public final void setMaxInactiveInterval(int interval) {
    // An invalid session is ignored silently, unlike the other accessors, which throw.
    if (!valid) {
      return;
    }
    this.inactiveInterval = interval;
    Timer timer = ServerManager.timer;
    if (timer != null) {
      try {
        // A positive interval arms the timer; zero or negative removes it, so the session never
        // times out.
        if (inactiveInterval > 0) {
          timer.addNotifyListener(this, 5, 0,
            inactiveInterval * 1000L, 0);
        } else {
          timer.removeListener(this, 0);
        }
      } catch (RuntimeException npe) {
        // the timer may not be available
      }
    }
    if (sessionCookie != null) {
      // The client cookie follows the interval. Per the Cookie API, a negative value makes it a
      // browser-session cookie and 0 deletes it.
      sessionCookie.setMaxAge(interval);
    }
  }

  /**
   * Gets the maximum of inactive interval for this session.
   *
   * @see javax.servlet.http.HttpSession#getMaxInactiveInterval()
   * @throws IllegalStateException if the session is invalidated before.
   */
  public final int getMaxInactiveInterval() {
    if (!valid) {
      throw new IllegalStateException("Method called on an invalid session!");
    }
    return this.inactiveInterval;
  }

  /**
   * Gets the all keys that are stored in this session.
   *
   * @return the stored keys if there is some.
   * @throws IllegalStateException if the session is invalidated before.
   * @see javax.servlet.http.HttpSession#getAttributeNames()
   */
  public final Enumeration getAttributeNames() {
    if (!valid) {
      throw new IllegalStateException("Method called on an invalid session!");
    }
    return values.keys();
  }

  /**
   * Removes the appropriate pair <i>(key, value)</i> if no one exists nothing will be performed,
   * and fires the unbound event if the object for removing implements
   * the javax.servlet.http.HttpSessionBindingListener.
   *
   * @see #removeValue(String)
   * @throws IllegalStateException if the session is invalidated before.
   * @see javax.servlet.http.HttpSessionBindingListener
   */
  public final void removeAttribute(String key) {
    if (!valid) {
      throw new IllegalStateException("Method called on an invalid session!");
    }
    // A null key is ignored. For a missing key, remove returns null and no event fires, since null
    // is no listener.
    if (key != null) {
      Object obj = values.remove(key);
      fireUnBoundEvent(obj, key);
    }
  }

  /* (non-Javadoc)
   * @see com.zalnoren.util.timer.TimerListener#timer(int)
   */
  public void timer(int event) {
    // The timeout invalidates the session; no removal from the timer is requested from inside its
    // own callback.
    setInvalid(false);
  }

  /* (non-Javadoc)
  * @see javax.servlet.http.HttpSession#getServletContext()
  */
  public final ServletContext getServletContext() {
    return request.getServletContext();
  }
}
