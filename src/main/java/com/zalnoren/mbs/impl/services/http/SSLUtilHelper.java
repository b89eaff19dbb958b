package com.zalnoren.mbs.impl.services.http;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Key;
import java.util.Hashtable;

/**
 * A helper interface that gives a handle to the SSL specific functionality
 * implemented by SSLUtilHelperImpl.
 *
 */
public interface SSLUtilHelper {

	/**
	 * Creates and opens SSLServerSocket.
	 * 
	 * @param sman
	 * @param port
	 * @param maxClients
	 * @param address
	 * @param secureSocketProvider
	 * @param keyManagerFactoryAlgorithm
	 * @param keyManagerFactoryProvider
	 * @param trustManagerFactoryAlgorithm
	 * @param trustManagerFactoryProvider
	 * @param filter
	 * @return the server socket
	 * @throws Exception
	 */
	public ServerSocket openSSLSocket(ServerManager sman, int port, int maxClients, InetAddress address, 
			String secureSocketProvider, String keyManagerFactoryAlgorithm, String keyManagerFactoryProvider, 
			String trustManagerFactoryAlgorithm, String trustManagerFactoryProvider, 
			String filter) throws Exception;

	/**
	 * Adds the certificate key to the request attributes.
	 * 
	 * @param reqAttributes
	 * @param httpSocket
	 * @throws Exception 
	 */
	public void addCertificateKey(Hashtable reqAttributes, Socket httpSocket) throws Exception;

	/**
	 * Generates a secret key for hashing passwords.
	 * 
	 * @param keyBytes
	 * @return the generated secret key
	 * @throws Exception
	 */
	public Key generateKey(byte[] keyBytes) throws Exception;

	/**
	 * Encrypts a string that contains password using AES-GCM.
	 * 
	 * @param password
	 * @param key
	 * @return the encrypted content
	 * @throws Exception
	 */
	public String encrypt(String password, Key key) throws Exception;

	/**
	 * Decrypts a string that contains password using AES-GCM.
	 * 
	 * @param password
	 * @param key
	 * @return the decrypted content
	 * @throws Exception
	 */
	public String decrypt(byte[] password, Key key) throws Exception;

	/**
	 * Checks if the exception is an SSLException or not.
	 * 
	 * @param ex
	 * @return true if it is and SSLException, false if not
	 */
	public boolean checkExc(Exception ex);

}
