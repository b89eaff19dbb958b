package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.osgi.framework.ServiceReference;

/**
 * Generic server class.
 *
 *@see com.zalnoren.mbs.impl.services.http.ServerManager
 */
class Server extends Thread
{
	/** Reference to the manager*/
	ServerManager sman;
	/** Server PID */
	String pid;
	/** Holds the maximum number of thread connections */
	int maxUsers = -1;
	/** Input stream request timeout */
	int requestTimeout;
	/** Output stream response timeout */
	int responseTimeout;
	/** Use Persistent Connection */
	boolean persistentConnection;
	/** Primary port */
	int primPort;
	/** Secondary port */
	int secondaryPort;
	/** Address bound */
	String[] addr;
	
	
	/** Factory that generates TrustManagers */
	String trustManagerFactoryAlgorithm;
	/** security package for socket */
	String secureSocketProvider;
	// algorithm and provider for key manager factory of a provider
	String keyManagerFactoryAlgorithm;
	String keyManagerFactoryProvider;
	// algorithm and provider for trust manager factory of a provider
	String trustManagerFactoryProvider;

	/** Filter for the SSLServerSocketFactory service */
	String filter;
	/** Holds the created processes */
	Vector processes;
	
	/** Array with server sockets bound to this server */
	ServerSocket[] serverSocket;
	/** The actual port used by the server */
	int port;
	
	/** Running flag */
	boolean running;
	/** Synchronization object */
	Object synch = new Object();
	/** Stop signal */
	private boolean toClose;
	/** Server sockets closed*/
	private int closed = 0; 
	/** Server is secure flag */
	boolean isSecure = false;
	/** Service reference cached in case of secure server*/
	ServiceReference sslRef;
	/** Secure stop flag - used when a secure server is stopped for wrong certificate */
	boolean secureStopped = false;
		
	
	/**
	 * Constructor
	 * 
	 * @param name server name
	 * @param pid 
	 */
	public Server(String name, String pid, boolean isSecure, ServerManager sman) {
		super(name);
		running = false;
		processes = new Vector(2,5);
		this.pid = pid;
		this.isSecure = isSecure;
		this.sman = sman;
	}

	/**
	 * The thread running method.
	 * Accepts connections and manages thread pool.
	 */
	public void run() {
		int i;
		while (running) {
			synchronized (synch) {
				// wait until a user can retrieve thread for processing
				while (processes.size() >= maxUsers && running) {
					try {
						// wait for a signal that a process is finished
						// but wake up anyway to test for the socket to be closed
						synch.wait(100);
					}
					catch (InterruptedException ie){}
				}
				while (running && closed == serverSocket.length) {
					try {
						synch.wait();
					} catch (InterruptedException ie){}
				}
			}
			i = 0;
			// accept connection and handle it in separate thread
			for (; i < serverSocket.length && closed < serverSocket.length; i++) { 
				try {
					// blocks
					Socket s = serverSocket[i].accept();
					ThreadProcess pr = null;
					synchronized (processes) {
						if (toClose) {
							try { 
								s.close(); 
							}
							catch (IOException e) {}
						}
						else {
							pr = new ThreadProcess(s, this);
							processes.addElement(pr);
						}
					}
					if (pr != null) {
						try {
							// start it
							ServerManager.thpool.executeNoDelay(pr, 5, "HTTP Thread Process");
						}
						catch (NullPointerException npe) {
							// execute outside thread pool
							new Thread(pr, "HTTP Thread Process").start();
						}
					}
				}
				catch (IOException ioe) {
					if (isSecure && SSLUtil.checkExc(ioe)) {
						HttpActivator.log.error("SSL Error, Stopping Secure Server", ioe);
						// just stop this Secure Server as it is wrong configured
						stopIt();
						return;
					}
					synchronized (synch) {
						// if socket is closed - see if a wake-up of the notifying object is necessary
						if(toClose) {
							closed++;
							if (closed == serverSocket.length) {
								synch.notifyAll();
							} else {
								continue;
							}
						} else {
							continue;
						}
					}
					HttpActivator.log.info(NLS.fmt(isSecure ? "[HTTP] Secure {0} stopped!" : "[HTTP] Plain {0} stopped!", getName()));
				}
			} // for on sockets
		} // while (running)
	} // run

	/**
	 * Starts the server
	 * 
	 * @param serverS array of ServerSocket-s
	 */
	protected void startIt(ServerSocket[] serverS) {
		toClose = false;
		if (!running) {
			// run the server
			running = true;
			serverSocket = serverS;
			start();
		} 
		else {
			synchronized (synch) {
				closed = 0;
				serverSocket = serverS;
				synch.notify();
			}
		}
		HttpActivator.log.info(NLS.fmt("[HTTP] Server {0} started", getName()));
	}
	
	/**
	 * Stops the server 
	 */
	protected void stopIt() {
		running = false;
		close();
		synchronized(synch) {
			synch.notify();
		}
		try {
			join(2000);
		}
		catch (InterruptedException ie) {
		}
	}
	
	/**
	 * Clean code - close accepted connections.
	 */
	protected void close() {
		if(toClose) {
			return;
		}
		// close all accepted connections 
		// first switch into "close-state" and prevent any new connections to be handled
		toClose = true;
		ThreadProcess to_close = null;
		// first take them all one by one
		do {
			synchronized(processes) {
				if(processes.size() > 0) {
					to_close = (ThreadProcess) processes.elementAt(0);
				}
			}
			if(to_close != null) {
				to_close.closeSocket();
				to_close = null;
			} else {
				// close the server sockets
				synchronized(synch) {
					if (serverSocket != null) {
						// close all server sockets
						for (int i = 0; i < serverSocket.length; i++) {
							try {
								serverSocket[i].close();
							} catch (IOException ioe) {
								HttpActivator.log.error("Error occurred while trying to close socket!", ioe);
							}
						}
						/// wait until all server socket closed
						for (int i = 0; closed < serverSocket.length && i < serverSocket.length;) {
							try {
								// wait for the accepting thread to signal that all sockets are closed
								synch.wait(2000);
								i++;
							}
							catch (Exception ie){}
						}
					}
					break;
				}
			}
		} while(true);
		sslRef = null;
	}
}
