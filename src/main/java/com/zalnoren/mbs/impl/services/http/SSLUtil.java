/*
 * Static entry points for SSL server sockets, certificate keys and text encryption, delegating to
 * SSLUtilHelperImpl. The helper is loaded by reflection only after SSLContext, Cipher and
 * GCMParameterSpec are found. Each method loads the helper on first use and retries on every call
 * while it is still missing. When it is still missing, each method throws an exception naming the
 * failed-attempt count, except checkExc, which returns false.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.propertiesfile.NLS;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Key;
import java.util.Hashtable;

class SSLUtil {

  /**
   * Number of failed loads; the first failure makes the message read attempt #1.
   */
  private static int counter = 0;

  /**
   * Stays set once loaded, so check is not repeated after a success.
   */
  private static SSLUtilHelper sslUtilHelper = null;

  /**
   * Any Throwable, such as a missing class, only counts as a failure and leaves the helper null.
   */
  private static void check() {
    try {
      Class.forName("javax.net.ssl.SSLContext");
      Class.forName("javax.crypto.Cipher");
      Class.forName("javax.crypto.spec.GCMParameterSpec");
      Class tmp = Class.forName("com.zalnoren.mbs.impl.services.http.SSLUtilHelperImpl");
      sslUtilHelper = (SSLUtilHelper) tmp.newInstance();
    } catch (Throwable ee) {
      counter++;
    }
  }

  public static final ServerSocket openSSLSocket(ServerManager sman, int port, int maxClients, InetAddress address,
    String secureSocketProvider, String keyManagerFactoryAlgorithm, String keyManagerFactoryProvider,
    String trustManagerFactoryAlgorithm, String trustManagerFactoryProvider, String filter) throws Exception {

    if (sslUtilHelper == null) {
      check();
    }

    if (sslUtilHelper != null) {
      return sslUtilHelper.openSSLSocket(sman, port, maxClients, address, secureSocketProvider, keyManagerFactoryAlgorithm,
        keyManagerFactoryProvider, trustManagerFactoryAlgorithm, trustManagerFactoryProvider, filter);
    } else {
      throw new Exception(NLS.fmt("SSL packages not available at attempt #{0}", Integer.toString(counter)));
    }
  }

  public static final void addCertificateKey(Hashtable attributes, Socket socket) throws Exception {

    if (sslUtilHelper == null) {
      check();
    }

    if (sslUtilHelper != null) {
      sslUtilHelper.addCertificateKey(attributes, socket);
    } else {
      throw new Exception(NLS.fmt("SSL packages not available at attempt #{0}", Integer.toString(counter)));
    }
  }

  public static final Key generateKey(byte[] ip) throws Exception {

    if (sslUtilHelper == null) {
      check();
    }

    if (sslUtilHelper != null) {
      return sslUtilHelper.generateKey(ip);
    } else {
      throw new Exception(NLS.fmt("SSL packages not available at attempt #{0}", Integer.toString(counter)));
    }
  }

  public static String encrypt(String text, Key key) throws Exception {

    if (sslUtilHelper == null) {
      check();
    }

    if (sslUtilHelper != null) {
      return sslUtilHelper.encrypt(text, key);
    } else {
      throw new Exception(NLS.fmt("SSL packages not available at attempt #{0}", Integer.toString(counter)));
    }
  }

  public static String decrypt(byte[] value, Key key) throws Exception {

    if (sslUtilHelper == null) {
      check();
    }

    if (sslUtilHelper != null) {
      return sslUtilHelper.decrypt(value, key);
    } else {
      throw new Exception(NLS.fmt("SSL packages not available at attempt #{0}", Integer.toString(counter)));
    }
  }

  public static boolean checkExc(Exception ioe) {

    if (sslUtilHelper == null) {
      check();
    }

    return (sslUtilHelper == null) ? false : (sslUtilHelper.checkExc(ioe));
  }

}
