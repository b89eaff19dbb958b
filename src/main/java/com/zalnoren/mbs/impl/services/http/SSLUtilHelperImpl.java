package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.encode.Base64;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.osgi.framework.ServiceReference;

/**
 * Implementation of {@link SSLUtilHelper} based on the javax.net.ssl and
 * javax.crypto APIs.
 *
 */
public class SSLUtilHelperImpl implements SSLUtilHelper {
	/** request attribute name under which the X509 certificates are stored;
	 *  this is done only if this attribute is not set previously
	 */
	private static final String X509 = "javax.servlet.request.X509Certificate"; 

	private static final String ALGORITHM = "AES"; 
	/** authenticated encryption; each value gets a random IV of IV_LENGTH bytes in front */
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final SecureRandom RANDOM = new SecureRandom();
	/** random secret of this run, mixed into every key, so that no key follows from its source bytes alone */
	private static final byte[] SECRET = new byte[16];
	static {
		RANDOM.nextBytes(SECRET);
	}
	
	/**
	 *  Creates and opens SSLServerSocket
	 *  
	 *  @param sman
	 *  @param port
	 *  @param maxClients
	 *  @param address
	 *  @param secureSocketProvider
	 *  @param keyManagerFactoryAlgorithm
	 *  @param keyManagerFactoryProvider
	 *  @param trustManagerFactoryAlgorithm
	 *  @param trustManagerFactoryProvider
	 *  @param filter filter for an SSLServerSocketFactory service, or null to create the factory locally
	 *  @return the server socket
	 *  @throws Exception
	 */		
	public ServerSocket openSSLSocket(ServerManager sman, int port, int maxClients, InetAddress address, 
			String secureSocketProvider, String keyManagerFactoryAlgorithm, String keyManagerFactoryProvider, 
			String trustManagerFactoryAlgorithm, String trustManagerFactoryProvider, 
			String filter) throws Exception {
		SSLServerSocket sslServerSocket = null;
		SSLServerSocketFactory sslServerSocketFactory = null;
		if (filter == null) {
			// the secure socket provider
			KeyManagerFactory kmFactory = null;
			KeyManager[] km = null;
			TrustManagerFactory tmFactory = null;
			TrustManager[] tm = null;
			String sProvider = secureSocketProvider;
			if (sProvider == null) {
				sProvider = HttpActivator.bc.getProperty("mbs.http.tlsprovider");
				if (sProvider == null) {
					sProvider = "Zalnoren";
				}
			}
			if (sProvider.length() == 0) { // Java security service
				sslServerSocketFactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
			} else {
				// we really need to create a context for the given algorithm (except default)
				// because every context may support different set of algorithms
				SSLContext ctx = SSLContext.getInstance("TLS", sProvider);
				if (keyManagerFactoryAlgorithm == null) {
					keyManagerFactoryAlgorithm = HttpActivator.bc.getProperty("mbs.http.keyManagerFactoryAlgorithm");
				}
				if (keyManagerFactoryProvider == null) {
					keyManagerFactoryProvider = HttpActivator.bc.getProperty("mbs.http.keyManagerFactoryProvider");
				}
				if (keyManagerFactoryAlgorithm != null && keyManagerFactoryProvider != null) {
					kmFactory = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm, keyManagerFactoryProvider);
				} else if (keyManagerFactoryAlgorithm != null && keyManagerFactoryProvider == null) {
					kmFactory = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
				} else {
					kmFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				}
				if (trustManagerFactoryAlgorithm == null) {
					trustManagerFactoryAlgorithm = HttpActivator.bc.getProperty("mbs.http.trustManagerFactoryAlgorithm");
				}
				if (trustManagerFactoryProvider == null) {
					trustManagerFactoryProvider = HttpActivator.bc.getProperty("mbs.http.trustManagerFactoryProvider");
				}
				if (trustManagerFactoryAlgorithm != null && trustManagerFactoryProvider != null) {
					tmFactory = TrustManagerFactory.getInstance(trustManagerFactoryAlgorithm, trustManagerFactoryProvider);
				} else if (trustManagerFactoryAlgorithm != null && trustManagerFactoryProvider == null) {
					tmFactory = TrustManagerFactory.getInstance(trustManagerFactoryAlgorithm);
				}
				KeyStore ks = null;
				char[] pwd = null;
					String keyStoreFile = HttpActivator.bc.getProperty("javax.net.ssl.keyStore");
					if(keyStoreFile != null) {
						String keyStorePassword = HttpActivator.bc.getProperty("javax.net.ssl.keyStorePassword");
						if(keyStorePassword != null) {
							try {
								String ksType = HttpActivator.bc.getProperty("mbs.http.keystoreType");
								if(ksType == null) {
									ksType = "JKS";
								}
								ks = KeyStore.getInstance(ksType);
								ks.load(new FileInputStream(keyStoreFile), pwd = keyStorePassword.toCharArray());
							} catch (Throwable t) {
								HttpActivator.log.warning("Error loading keystore", t);
								// fall back to no key store
								ks = null;
								pwd = null;
							}
						}
					} 
				if (kmFactory != null) {
					kmFactory.init(ks, pwd);
					km = kmFactory.getKeyManagers();
				}
				if (tmFactory != null) {
					tmFactory.init((KeyStore) null);
					tm = tmFactory.getTrustManagers();
				}
				ctx.init(km, tm, null);
				// Create ServerSocketFactory for this configuration
				sslServerSocketFactory = ctx.getServerSocketFactory();
			}
		} else {
			// try to obtain secure socket factory from OSGi registry
			ServiceReference[] sRef = ServerManager.bc.getServiceReferences(
					(sslServerSocketFactoryClass == null ? (sslServerSocketFactoryClass = classForName("javax.net.ssl.SSLServerSocketFactory")) : sslServerSocketFactoryClass).getName(), 
					filter);
			if(sRef != null && sRef.length != 0) {
				sslServerSocketFactory = (SSLServerSocketFactory) ServerManager.bc.getService(sRef[0]);
				if(sslServerSocketFactory != null) {
					// cache the accepted reference
					sman.sslRef = sRef[0];
				} 
			}
			if (sman.sslRef == null) {
				// set the flag so the start of the socket will be delayed
				sman.addToStopped = true;
			}
		}
		// see if secure socket is found
		if(sslServerSocketFactory == null) {
			throw new Exception("No SSLServerSocketFactory found!");
		}
		sslServerSocket = (SSLServerSocket) sslServerSocketFactory.createServerSocket(port, maxClients, address);
		sslServerSocket.setNeedClientAuth(PropertyUtils.getBoolean(HttpActivator.bc, "mbs.https.needClientAuth"));
		return sslServerSocket;
	}

	/**
	 * Stores the certificates of the SSL session in the request attributes.
	 *  
	 * @param reqAttributes
	 * @param httpSocket
	 * @throws Exception 
	 */
	public void addCertificateKey(Hashtable reqAttributes, Socket httpSocket) throws Exception {
		if (httpSocket instanceof SSLSocket) {
			final SSLSocket sslSocket = (SSLSocket) httpSocket;
			if (!reqAttributes.containsKey(X509)) {
				Object value = sslSocket.getSession().getPeerCertificates();
				reqAttributes.put(X509, value);
			}
		}
	}
	
	/**
	 * Generates a secret key for hashing passwords.
	 * @param keyBytes source bytes of the key
	 * @return the generated secret key
	 */
	public Key generateKey(byte[] keyBytes) throws Exception {
		// the 128 bit AES key is the start of SHA-256 over the run's secret and the source bytes
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(SECRET);
		return new SecretKeySpec(md.digest(keyBytes), 0, 16, ALGORITHM);
	}
	/**
	 * Encrypts a string that contains password using AES-GCM.
	 * @param password
	 * @param key
	 * @return the encrypted content
	 */
	public String encrypt(String password, Key key) throws Exception {
		// Create a cipher instance and initialize it for encryption
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		byte[] result = new byte[IV_LENGTH];
		RANDOM.nextBytes(result);
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, result));
		// Encrypt the string, behind the IV
		byte[] encrypted = cipher.doFinal(password.getBytes());
		result = Arrays.copyOf(result, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			
		// make it Base64 compatible
		result = Base64.encode(result, Integer.MAX_VALUE);
		return new String(result);
	}
	/**
	 * Decrypts a string that contains encrypted password using AES-GCM.
	 * @param password
	 * @param key
	 * @return the decrypted content
	 */
	public String decrypt(byte[] password, Key key) throws Exception {
		// the encrypted content is Base64 encoded
		password = Base64.decode(password);
		// Create a cipher instance and initialize it for decryption
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, password, 0, IV_LENGTH));
		// Decrypt the string that follows the IV
		password = cipher.doFinal(password, IV_LENGTH, password.length - IV_LENGTH);
		return new String(password);
	}

	public boolean checkExc(Exception ex) {
		return ex instanceof SSLException;
	}
	
	static Class sslServerSocketFactoryClass;
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
