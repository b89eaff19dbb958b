package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.text.DateFormat;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.Cookie;

/**
 * <p/>
 * This utility class contains method for reading and writing cookies and
 * takes care of the differences between cookie versions.
 */
class CookieUtils {

  /**
   * Contains the characters that must be quoted in cookies values.
   */
  private static final String TSPECIALS = "()<>@,;:\\\"" + "/[]?=" + "{} \t";

  /**
   * Returns the properly cookie header value for sending to the client.
   *
   * @param cookie the cookie from which the value will be extracted.
   * @return the properly cookie header value for sending to the client.
   */
  public static String getCookieHeaderValue(Cookie cookie) {
    StringBuffer sb = new StringBuffer();
    int cookieVersion = cookie.getVersion();
//set the current version to 0 if it is not 1
    if (cookieVersion != 1) {
      cookieVersion = 0;
    }
    String cookieName = cookie.getName();
    // A null name or value is written as empty, so the header always has the form name=value.
    if (cookieName == null) {
      cookieName = "";
    }
    String cookieValue = cookie.getValue();
    if (cookieValue == null) {
      cookieValue = "";
    }
    sb.append(cookieName).append("=");
    // Version 0 values are never quoted. Version 1 values are quoted only when they contain a
    // non-token character.
    maybeQuote(cookieVersion, sb, cookieValue);
//format the cookie header according to the current version
    if (cookieVersion == 1) {
      //set the comments
      if (cookie.getComment() != null) {
        sb.append("; Comment=");
        maybeQuote(cookieVersion, sb, cookie.getComment());
      }
      sb.append("; Version=1");
    }
//set the cookie domain
    if (cookie.getDomain() != null) {
      sb.append("; Domain=");
      maybeQuote(cookieVersion, sb, cookie.getDomain());
    }
//set the cookie max age
    if (cookie.getMaxAge() >= 0) {
      if (cookieVersion == 0) {
        //set the cookie expires date
        sb.append("; Expires=");
        // Version 0 needs an absolute date, e.g. max age 3600 gives now + 3,600,000 ms. Max age 0
        // gives the current time.
        sb.append(DateFormat.format(System.currentTimeMillis() +
            cookie.getMaxAge() * 1000L));
      } else {
        //set the cookie age in seconds
        sb.append("; Max-Age=");
        sb.append(cookie.getMaxAge());
      }
    }
//set the cookie path
    if (cookie.getPath() != null) {
      // With this flag set, the attribute name is written in lower case.
      if (HttpConstants.workaround_vzug) {
        sb.append("; path=");
      } else
      {
        sb.append("; Path=");
      }
      maybeQuote(cookieVersion, sb, cookie.getPath());
    }
//set if the cookie is secured for sending via HTTPS
    if (cookie.getSecure()) {
      sb.append("; Secure");
    }
    return sb.toString();
  }

  /**
   * Reads the cookies from the Cookie: header and returns the cookie objects.
   *
   * @param headerValue cookies as a string.
   * @return the cookies as Vector of Cookie objects.
   */
  public static Vector readCookies(String headerValue) {
    Vector ret = new Vector();
    Cookie current = null;
    StringTokenizer st = null;
    String tmp = headerValue.trim();
    headerValue = tmp;
    // Index 9 is just after "$Version=". A bare 1 skips 10 chars; a quoted "1" skips 12. Any other
    // version yields an empty vector.
    if (headerValue.startsWith("$Version=")) {
      //OK, lets check against the version
      if (headerValue.startsWith("1", 9)) {
        tmp = headerValue.substring(10);
      } else {
        if (headerValue.startsWith("\"1\"", 9)) {
          tmp = headerValue.substring(12);
        } else {
//hmm, we do not understand this version - nothing to read
          return ret;
        }
      }
      st = new StringTokenizer(tmp, ";,");
      while (st.hasMoreElements()) {
        tmp = st.nextToken().trim();
        //could be path, domain and so on - see if first letter is $...
        // Tokens without '=' are skipped, as in version 0.
        if (tmp.indexOf('=') < 0) {
          continue;
        }
        if (!tmp.startsWith("$")) {
          //mark for the new cookie
          if (current != null) {
            // A cookie is stored only when the next one starts or the loop ends, so its $
            // attributes are collected first.
            ret.addElement(current);
          }
          int i = tmp.indexOf('=');
          String value = Utils.removeQuotes(tmp.substring(i + 1));
          // With this flag set, an empty value becomes null.
          if (HttpConstants.workaround_schindler && value.length() == 0) {
            value = null;
          }
          current = new Cookie(tmp.substring(0, i), value);
          current.setVersion(1);
        } else {
          if (current != null) {
            if (tmp.startsWith("$Path")) {
              current.setPath(Utils.removeQuotes(tmp.substring(tmp.indexOf('=') + 1)));
            }
            if (tmp.startsWith("$Domain")) {
              current.setDomain(Utils.removeQuotes(tmp.substring(tmp.indexOf('=') + 1)));
            }
          }
        }
      }
      if (current != null) {
        ret.addElement(current);
      }
    } else {
      st = new StringTokenizer(headerValue, ";,");
      while (st.hasMoreElements()) {
        tmp = st.nextToken().trim();
        int i = tmp.indexOf('=');
        // Version 0 tokens without '=' are skipped.
        if (i > -1) {
        	String value = Utils.removeQuotes(tmp.substring(i + 1));
        	if (HttpConstants.workaround_schindler && value.length() == 0) {
        	  value = null;
          }
        	current = new Cookie(tmp.substring(0, i), value);
        	current.setVersion(0);
        	ret.addElement(current);
        }        	
      }
    }

    return ret;
  }

  private static void maybeQuote(int version, StringBuffer buf, String value) {
    if (version == 0 || isToken(value)) {
      buf.append(value);
    } else {
      buf.append('"');
      buf.append(value);
      buf.append('"');
    }
  }

  private static boolean isToken(String value) {
    int len = value.length();
    for (int i = 0; i < len; i++) {
      char c = value.charAt(i);
      // A token is printable ASCII (0x20 to 0x7e) outside TSPECIALS. Space and tab are listed
      // there, so they force quoting.
      if (c < 0x20 || c >= 0x7f || TSPECIALS.indexOf(c) != -1) {
        return false;
      }
    }
    return true;
  }
}
