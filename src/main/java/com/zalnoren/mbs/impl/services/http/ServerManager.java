/*
 * Starts, reconfigures and stops the plain and TLS listening sockets behind one HTTP service
 * registration, and publishes the ports actually bound as properties of that registration.
 * Configuration arrives through updated(), which parses the dictionary and hands it to
 * startServer(). startServer() binds one socket per address, falling back to a secondary port, and
 * files the resulting Server as the default plain, default secure or an extra server keyed by pid.
 * Servers whose TLS socket could not be opened wait in secureStoped until an
 * SSLServerSocketFactory service registers. Servers using a factory that unregisters are closed
 * and moved there from secureStarted. The static fields are shared by every manager and are filled
 * in only by the default manager's constructor.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Manages the plain and secure HTTP servers of the OSGi HTTP service.
 */
class ServerManager implements ServiceListener, ServiceTrackerCustomizer,
		PrivilegedAction
{
	public static final int SO_TIMEOUT = 200;
	protected static int nextSessionId = 0;

	/**
	 * ApplicationSession values; close() marks each one invalid.
	 */
	protected Hashtable sessions;
	/**
	 * Shared by all managers; only the default-manager constructor assigns bc and httpActivator,
	 * so a named manager relies on the default one having been built first.
	 */
	static BundleContext bc;
	static ServiceTracker thManTracker;
	static ServiceTracker timerTracker;
	static ServiceTracker sslTracker;
	static HttpActivator httpActivator;
	static ServiceReference timerRef;
	static Timer timer;
	static ServiceReference thpoolRef;
	static ThreadPoolManager thpool;

	/**
	 * Each manager's first plain and first secure server; any further server goes into servers,
	 * keyed by its configuration pid.
	 */
	Server defPlainServer = null;
	Server defSecureServer = null;
	Hashtable servers;
	/**
	 * Secure servers bound with a TLS factory reference, and secure servers waiting for a factory;
	 * serviceChanged moves entries between them.
	 */
	Vector secureStarted;
	Vector secureStoped;
	HttpServiceFactory factory;
	Hashtable httpProps;
	String name;
	/**
	 * Set once by close(); afterwards startServer returns at once, so a closed manager cannot be
	 * restarted.
	 */
	boolean stopped = false;
	/**
	 * True only for the manager built by the BundleContext constructor; it owns the trackers and
	 * the service listener and pushes timeouts into ThreadProcess.
	 */
	boolean defaultSM = false;

	// Parameters handed over to run() for a privileged server start:

	ServiceReference sslRef;
	boolean addToStopped = false;
	boolean isPlain;

	int port;

	int secondaryPort;

	String[] addr;

	int maxUsers;

	int requestTimeout;

	int responseTimeout;

	boolean persistentConnection;

	boolean on;

	String trustManagerFactoryAlgorithm;

	String secureSocketProvider;

	String keyManagerFactoryAlgorithm;

	String keyManagerFactoryProvider;

	String trustManagerFactoryProvider;

	String filter;

	String pid;

	/**
	 * Out-value of getServer(boolean, String): 1 for the default plain server, 2 for the default
	 * secure one, 0 otherwise; startServer copies it right after the call.
	 */
	private int serverCase = 0;
	/**
	 * Cached Class objects so classForName runs once per class across managers.
	 */
	static Class	threadPoolManagerClass	= null;
	static Class	timerClass				= null;

	/**
	 * Builds the default manager: besides the per-manager tables it opens the thread pool and
	 * timer trackers and subscribes to SSLServerSocketFactory events.
	 */
	ServerManager(BundleContext bc, HttpActivator httpActivator){
		defaultSM = true;
		this.bc = bc;
		this.httpActivator = httpActivator;
		factory = httpActivator.defHttpServiceFactory;
		httpProps = new Hashtable(10,1);
		sessions = new Hashtable(10,1);
		// Thread pool services go to THPoolTracker, timer services to this object's own
		// addingService and removedService.
		thManTracker = new ServiceTracker(bc,
				(threadPoolManagerClass == null ? (threadPoolManagerClass = classForName("com.zalnoren.util.threadpool.ThreadPoolManager")) : threadPoolManagerClass).getName(),
				new THPoolTracker());
		thManTracker.open();
		timerTracker = new ServiceTracker(bc,
				(timerClass == null ? (timerClass = classForName("com.zalnoren.util.timer.Timer")) : timerClass).getName(),
				this);
		timerTracker.open();
		try{
			bc.addServiceListener(this,
				"(objectclass=javax.net.ssl.SSLServerSocketFactory)");
		}catch (InvalidSyntaxException e){
			// Can't happen
			httpActivator.log.error("[HTTP] Unexpected error!", e);
		}
	}

	/**
	 * Looks a server up by pid in order: default plain, default secure, then the extra servers;
	 * null when none matches or servers was never created.
	 */
	Server getServer(String pid){
		return defPlainServer != null && defPlainServer.pid.equals(pid) ? defPlainServer :
			defSecureServer!=null && defSecureServer.pid.equals(pid) ? defSecureServer :
			(servers != null ? (Server)servers.get(pid) : null);
	}

	/**
	 * Builds a manager for a named HTTP service; httpProps starts with its name and the lowest
	 * possible ranking, so a plain OSGi lookup prefers any other registration of the same service.
	 */
	ServerManager(HttpServiceFactory factory, String name){
		this.factory = factory;
		this.name = name;
		httpProps = new Hashtable(10,1);
		httpProps.put("name", name);
		httpProps.put("service.ranking", new Integer(Integer.MIN_VALUE));
		sessions = new Hashtable(10,1);
	}

	/**
	 * Reads the server configuration and restarts the server only when something relevant changed.
	 * lastProperty tracks the key being read, so a missing or mistyped value, such as an absent
	 * port giving a NullPointerException, surfaces as a ConfigurationException naming that key.
	 */
	void updated(String pid, Dictionary properties, boolean isPlain,
			boolean security)
			throws ConfigurationException{
		String lastProperty = null;
		try{
			if (httpActivator.LOG_DEBUG){
				httpActivator.log.debug(
						isPlain ? "[HTTP] Update for Plain Server received!" :
							"[HTTP] Update for Secure Server received!",null);
			}
			lastProperty = "port";
			// port, maxusers, requesttimeout, responsetimeout and persistentconnection are
			// required; secondaryport, address and on are optional with the defaults set below.
			int port = ((Integer)properties.get(lastProperty)).intValue();
			lastProperty = "secondaryport";
			int secondaryPort = -1;
			Integer secPort = (Integer)properties.get(lastProperty);
			if(secPort != null )
				secondaryPort = secPort.intValue();

			lastProperty = "address";
			String[] addr =
					(String[])properties.get(lastProperty);
			// An empty address array is treated like none, so startServer binds a single socket to
			// all local addresses.
			if(addr != null && addr.length == 0){
				addr = null;
			}

			lastProperty = "maxusers";
			int maxUsers = (
			(Integer)properties.get(lastProperty)).intValue();
			lastProperty = "requesttimeout";
			int requestTimeout = ((Integer)properties.get(
					lastProperty)).intValue();
			lastProperty = "responsetimeout";
			int responseTimeout = ((Integer)properties.get(
					lastProperty)).intValue();
			lastProperty = "persistentconnection";
			boolean persistentConnection =
					((Boolean)properties.get(lastProperty)).booleanValue();

			lastProperty = "on";
			boolean on = true;
			Boolean b = (Boolean)properties.get(lastProperty);
			if(b != null)
				on = b.booleanValue();
			lastProperty = "ssprovider";
			String secureSocketProvider = (String)properties.get(lastProperty);
			lastProperty = "kmfalgorithm";
			String keyManagerFactoryAlgorithm =
					(String)properties.get(lastProperty);
			lastProperty = "kmfprovider";
			String keyManagerFactoryProvider =
					(String)properties.get(lastProperty);
			lastProperty = "tmfalgorithm";
			String trustManagerFactoryAlgorithm =
					(String)properties.get(lastProperty);
			lastProperty = "tmfprovider";
			String trustManagerFactoryProvider =
					(String)properties.get(lastProperty);
			lastProperty = "filter";
			String filter = (String)properties.get(lastProperty);
			// Check if there is such server 
			Server toUpdate = getServer(isPlain, pid);
			// No restart when the server exists, the filter matches (secure servers only), and
			// differentProps sees no change. The TLS provider and algorithm settings are not
			// compared here.
			if(toUpdate != null && (
					 isPlain || (filter == null ? toUpdate.filter == null : filter.equals(toUpdate.filter)) ) && 
					 !differentProps(port, secondaryPort, addr, maxUsers,
					responseTimeout, on, persistentConnection, toUpdate)){
				return;
			}
			startServer(pid, isPlain, port, secondaryPort, addr,
					maxUsers, requestTimeout, responseTimeout,
					persistentConnection, on, security, 
					secureSocketProvider, keyManagerFactoryAlgorithm, keyManagerFactoryProvider, trustManagerFactoryAlgorithm, 
					trustManagerFactoryProvider, filter);
		}catch (Exception e){
			httpActivator.log.error(
					"[HTTP] Error while updating server configuration!",e);
			// The message is the fixed text with the cause's message appended directly, e.g.
			// "...configuration!Address in use".
			throw new ConfigurationException(
				lastProperty,
				new StringBuffer().append("[HTTP] Error while updating server configuration!")
					.append(e.getMessage()).toString());
		}
	}

	/**
	 * True when any of the listed values differs from the server; addresses are compared with
	 * Arrays.equals, so both being null counts as equal. port is checked against the server's port
	 * field, which startServer sets to the port actually bound.
	 */
	private boolean differentProps(int port, int secondaryPort, String[] addr, int maxUsers,
			int responseTimeout, boolean on, boolean persistentConnection,
			Server toCheck){
		return
				!( toCheck.port == port &&
					 toCheck.secondaryPort == secondaryPort &&
				 toCheck.maxUsers == maxUsers &&
				 toCheck.responseTimeout == responseTimeout &&
				 toCheck.running == on &&
				  toCheck.persistentConnection == persistentConnection &&
				Arrays.equals(addr, toCheck.addr));
	}

	/**
	 * Stores the configured values on the server; primPort keeps the configured primary port,
	 * while startServer sets port to the bound one.
	 */
	private void setProps(Server server, int port, int secondaryPort, String[] addr, int maxUsers, int requestTimeout, 
			int responseTimeout, boolean persistentConnection, String secureSocketProvider, 
			String keyManagerFactoryAlgorithm, String keyManagerFactoryProvider, 
			String trustManagerFactoryAlgorithm, 
			String trustManagerFactoryProvider, String filter){
		server.primPort = port;
		server.secondaryPort = secondaryPort;
		server.addr = addr;
		server.maxUsers = maxUsers;
		server.requestTimeout = requestTimeout;
		server.responseTimeout = responseTimeout;
		server.persistentConnection = persistentConnection;
		// The TLS settings and filter are kept only on secure servers; serviceChanged reads them
		// back to restart a queued server.
		if(server.isSecure){
			server.secureSocketProvider = secureSocketProvider;
			server.keyManagerFactoryAlgorithm = keyManagerFactoryAlgorithm;
			server.keyManagerFactoryProvider = keyManagerFactoryProvider;
			server.trustManagerFactoryAlgorithm = trustManagerFactoryAlgorithm;
			server.trustManagerFactoryProvider = trustManagerFactoryProvider;
			server.filter = filter;
		}
	}
	
	/**
	 * PrivilegedAction body: startServer with security set parks its arguments in fields and calls
	 * doPrivileged(this), which lands here and starts the server with security false so it does
	 * not loop.
	 */
	public Object run(){
		startServer(pid, isPlain, port, secondaryPort, addr,
			maxUsers, requestTimeout, responseTimeout,
			persistentConnection, on, false,
			secureSocketProvider, keyManagerFactoryAlgorithm, keyManagerFactoryProvider, trustManagerFactoryAlgorithm, 
			trustManagerFactoryProvider, filter);
		// Clears the parked reference-type values and the per-start TLS results so none reaches a
		// later start.
		pid = null;
		secureSocketProvider = null;
		trustManagerFactoryAlgorithm = null;
		trustManagerFactoryProvider = null;
		keyManagerFactoryProvider = null;
		keyManagerFactoryAlgorithm = null;
		filter = null;
		sslRef = null;
		addToStopped = false;
		return null;
	}
	
	/**
	 * Finds the server a start or update applies to, setting serverCase as a side effect. A
	 * default server still carrying its initial pid is adopted by the first update for that kind
	 * and takes the new pid.
	 */
	private Server getServer(boolean isPlain, String pid){
		int serverCase = 0;
		Server serverToUpdate = null;
		if(isPlain){
			if(defPlainServer!=null && (defPlainServer.pid=="default" ||
					pid.equals(defPlainServer.pid))){
				serverToUpdate = defPlainServer;
				serverToUpdate.pid = pid;
				serverCase = 1;
			}
		}else{
			if(defSecureServer != null &&
					(defSecureServer.pid=="defaultSecure" ||
						pid.equals(defSecureServer.pid))){
				serverToUpdate = defSecureServer;
				serverToUpdate.pid = pid;
				serverCase = 2;
			}
		}

		if(serverToUpdate == null && servers != null){
			serverToUpdate = (Server)servers.get(pid);
		}
		this.serverCase = serverCase;
		return serverToUpdate;
	}

	/**
	 * Synchronized so that starts from updated(), serviceChanged() and the default-server path do
	 * not interleave their changes to the server tables and httpProps.
	 */
	private synchronized void startServer(String pid,boolean isPlain,int port,
			int secondaryPort,String[] addr,int maxUsers,
			int requestTimeout,int responseTimeout, boolean persistentConnection,
			boolean on,boolean security, String secureSocketProvider, String keyManagerFactoryAlgorithm, String keyManagerFactoryProvider, 
			String trustManagerFactoryAlgorithm, String trustManagerFactoryProvider, String filter){
		if(stopped){
			return;
		}
		// Security requested: the call is replayed through run() under
		// AccessController.doPrivileged, and this invocation does nothing else.
		if(security){
			this.pid = pid;
			this.port = port;
			this.secondaryPort = secondaryPort;
			this.maxUsers = maxUsers;
			this.requestTimeout = requestTimeout;
			this.responseTimeout = responseTimeout;
			this.persistentConnection = persistentConnection;
			this.on = on;
			this.isPlain = isPlain;
			this.secureSocketProvider = secureSocketProvider;
			this.keyManagerFactoryAlgorithm = keyManagerFactoryAlgorithm;
			this.keyManagerFactoryProvider = keyManagerFactoryProvider;
			this.trustManagerFactoryAlgorithm = trustManagerFactoryAlgorithm;
			this.trustManagerFactoryProvider = trustManagerFactoryProvider;
			this.filter = filter;
			this.addr = addr;
			AccessController.doPrivileged(this);
			return;
		}
		// openServerSocket sets these for this start only, so none is left from an earlier one.
		sslRef = null;
		addToStopped = false;
		// Only the default manager sets the ThreadProcess timeouts, which are static and therefore
		// shared by every connection.
		if(defaultSM){
			ThreadProcess.requestTimeout = requestTimeout;
			ThreadProcess.responseTimeout = responseTimeout;
			ThreadProcess.persistentConnection = persistentConnection;
		}

		ServerSocket s;
		Server serverToUpdate = getServer(isPlain, pid);
		int serverCase = this.serverCase;
		// An existing server is always closed first; it is then either dropped (on is false) or
		// rebound below with the new settings.
		if(serverToUpdate != null){
			serverToUpdate.close();
			// Turning a server off removes it from its slot, removes its port from httpProps and
			// drops it from whichever TLS list holds it.
			if(!on){
				serverToUpdate.stopIt();
				if(serverToUpdate == defPlainServer){
					defPlainServer = null;
				}else if(serverToUpdate == defSecureServer){
					defSecureServer = null;
				}else{
					servers.remove(pid);
				}
				portUpdated(-1, serverToUpdate.port, isPlain, serverCase);
				if(serverToUpdate.sslRef != null){
					secureStarted.remove(serverToUpdate);
				}else if(serverToUpdate.secureStopped){
					secureStoped.remove(serverToUpdate);
					serverToUpdate.secureStopped = false;
				}
				return;
			}
			setProps(serverToUpdate, port, secondaryPort, addr, maxUsers,
					requestTimeout, responseTimeout, persistentConnection, 
					secureSocketProvider, keyManagerFactoryAlgorithm, keyManagerFactoryProvider, 
					trustManagerFactoryAlgorithm, trustManagerFactoryProvider, filter);
		}else if(!on){
			// A server that does not exist and is configured off needs no work.
			return;
		}
		String addrS = null;
		int openPort = -1;
		ServerSocket [] serverSocketsArr;
		// One socket per configured address; addresses that fail to resolve or bind are logged and
		// skipped, and the rest still start.
		if(addr != null){
			StringBuffer sBuffer = new StringBuffer();
			Vector serverSockets = new Vector(addr.length);
			for(int i=0; i < addr.length; i++){
				try
				{
					InetAddress ia = InetAddress.getByName(addr[i]);
					// Once one address has bound, later addresses use that port as both primary
					// and secondary. Example: address a falls back from 80 to 8080, so address b
					// is tried on 8080 only.
					s = openServerSocket(isPlain,
							httpActivator.setSoTimeout,
							(openPort == -1) ? port : openPort,
							(openPort == -1) ? secondaryPort : openPort,
							ia, maxUsers, secureSocketProvider, 
							keyManagerFactoryAlgorithm,
							keyManagerFactoryProvider, 
							trustManagerFactoryAlgorithm, 
							trustManagerFactoryProvider, filter);
					openPort = s.getLocalPort();
					if(i!=0){
						sBuffer.append(';');
					}
					sBuffer.append(addr[i]);
					serverSockets.addElement(s);
				}catch (UnknownHostException uhe){
					httpActivator.log.error(NLS.fmt("[HTTP] Could not resolve {0}",
									addr[i]),uhe);
				}catch (Exception e){
					httpActivator.log.error(
							"[HTTP] Error while trying to open server socket.", e);
				}				
			}
			// No address bound: an existing server is marked idle and its port removed from
			// httpProps. When the TLS factory was missing, the server is also queued in
			// secureStoped for a later retry.
			if(serverSockets.size() == 0){
				httpActivator.log.error(NLS.fmt("[HTTP] Could not start {0}",
					isPlain ? "HTTP Server PlainSocket" : "HTTP Server SecureSocket"),
					null);
				if(serverToUpdate != null){
					serverToUpdate.setName(new StringBuffer().append(
						isPlain ? "HTTP Server PlainSocket" : "HTTP Server SecureSocket")
						.append(" - Idle").toString());
					portUpdated(-1, serverToUpdate.port, isPlain, serverCase);
				}
				// addToStopped comes from the TLS socket opening; a queued server is created idle
				// first if none existed, so its settings survive until the retry.
				if(addToStopped){
					if(serverToUpdate == null){
						serverToUpdate = new Server("HTTP Server SecureSocket - Idle",
							pid, true, this);
						setProps(serverToUpdate, port, secondaryPort, addr, maxUsers,
								requestTimeout, responseTimeout, persistentConnection, 
								secureSocketProvider, keyManagerFactoryAlgorithm, keyManagerFactoryProvider, 
								trustManagerFactoryAlgorithm, trustManagerFactoryProvider, filter);
					}
					serverToUpdate.secureStopped = true;
					if(secureStoped == null){
						secureStoped = new Vector(3);
					}
					secureStoped.addElement(serverToUpdate);
				}
				return;
			}else{
				addrS = sBuffer.toString();
			}
			serverSocketsArr= new ServerSocket[serverSockets.size()];
			serverSockets.copyInto(serverSocketsArr);
		}else{
			try{
				s = openServerSocket(isPlain,
						httpActivator.setSoTimeout,
						port, secondaryPort, null, maxUsers,
						secureSocketProvider, 
						keyManagerFactoryAlgorithm,
						keyManagerFactoryProvider, 
						trustManagerFactoryAlgorithm, 
						trustManagerFactoryProvider, filter);
				openPort = s.getLocalPort();
				serverSocketsArr = new ServerSocket[]{s};
			}catch (Exception e){
				if(serverToUpdate != null){
					serverToUpdate.setName(new StringBuffer().append(
							isPlain ? "HTTP Server PlainSocket" : "HTTP Server SecureSocket")
							.append(" - Idle").toString());
					portUpdated(-1, serverToUpdate.port, isPlain, serverCase);
				}
				if(addToStopped){
					if(serverToUpdate == null){
						serverToUpdate = new Server("HTTP Server SecureSocket - Idle",
							pid, true, this);
						setProps(serverToUpdate, port, secondaryPort, addr, maxUsers,
								requestTimeout, responseTimeout, persistentConnection, 
								secureSocketProvider, keyManagerFactoryAlgorithm, keyManagerFactoryProvider, 
								trustManagerFactoryAlgorithm, trustManagerFactoryProvider, filter);
					}
					serverToUpdate.secureStopped = true;
					if(secureStoped == null){
						secureStoped = new Vector(3);
					}
					secureStoped.addElement(serverToUpdate);
				}
				return;
			}
		}
		// The name records kind, addresses joined with ';', bound port and maxUsers, e.g. "HTTP
		// Server PlainSocket/InetAddress:a;b/Port:8080/MaxUsers:10".
		String serverName = NLS.fmt("{0}/InetAddress:{1}/Port:{2}/MaxUsers:{3}",
				new Object[]{isPlain ? "HTTP Server PlainSocket" : "HTTP Server SecureSocket",
							addrS, Integer.toString(openPort),
							Integer.toString(maxUsers)});
		int prevPort = -1;
		// A new server fills the empty default slot of its kind (case 1 or 2); otherwise it
		// becomes an extra server under its pid (case 0).
		if(serverToUpdate == null){
			serverToUpdate = new Server(serverName, pid, !isPlain, this);
			if(isPlain){
				if(defPlainServer == null){
					defPlainServer = serverToUpdate;
					serverCase = 1;
				}
			}else{
				if(defSecureServer == null){
					defSecureServer = serverToUpdate;
					serverCase = 2;
				}
			}
			if(serverCase == 0){
				if(servers==null){
					servers = new Hashtable(3);
				}
				servers.put(pid,serverToUpdate);
			}
			setProps(serverToUpdate, port, secondaryPort, addr, maxUsers,
					requestTimeout, responseTimeout, persistentConnection, 
					secureSocketProvider, keyManagerFactoryAlgorithm, keyManagerFactoryProvider, 
					trustManagerFactoryAlgorithm, trustManagerFactoryProvider, filter);
		}else{
			serverToUpdate.setName(serverName);
			// Remembered so portUpdated can replace the old port entry instead of adding a second
			// one.
			prevPort = serverToUpdate.port;
		}
		serverToUpdate.maxUsers = maxUsers;
		// A TLS factory reference was recorded during the bind, so the server is listed in
		// secureStarted once and will be closed if that factory unregisters.
		if(sslRef != null){
			serverToUpdate.sslRef = sslRef;
			if(secureStarted == null){
				secureStarted = new Vector(3);
			}

			if(!secureStarted.contains(serverToUpdate)){
				secureStarted.addElement(serverToUpdate);
			}
		}
		serverToUpdate.port = openPort;
		serverToUpdate.startIt(serverSocketsArr);
		// Publishes the bound port and removes or replaces prevPort, which stays -1 for a new
		// server.
		portUpdated(serverToUpdate.port,prevPort,isPlain,serverCase);
	}

	/**
	 * startWhat 0 starts both defaults, 1 only the plain one, any other value only the secure one;
	 * the secure default also needs IS_SECURE.
	 */
	protected void startDefaultServers(boolean security, int startWhat){
		String secureSocketProvider =
				PropertyUtils.getProperty(httpActivator.bc,
						"mbs.http.tlsprovider", "Zalnoren");
		if(startWhat == 0 || startWhat == 1){
			startServer("default", true,
				HttpConstants.port, HttpConstants.secondaryPort,
				null, HttpConstants.maxUsers,
				HttpConstants.requestTimeout, HttpConstants.responseTimeout,
				HttpConstants.persistentConnection, true, security,
						secureSocketProvider, null, null, null, null, null);
		}
		if(httpActivator.IS_SECURE){
			if(startWhat==1){
				return;
			}
			// The secure default uses 4433 as its secondary port.
			startServer("defaultSecure",false,
				HttpConstants.securePort, 4433,
				null, HttpConstants.maxUsers,
				HttpConstants.requestTimeout, HttpConstants.responseTimeout,
				HttpConstants.persistentConnection, true, security,
						secureSocketProvider, null, null, null, null, null);
		}
	}

	/**
	 * Stops the servers only on the first call. Sessions are invalidated on every call, and the
	 * default manager also closes its trackers, drops the shared service objects and removes its
	 * listener.
	 */
	protected void close(){
		synchronized (this){
			if(!stopped){
				if(defPlainServer != null){
					defPlainServer.stopIt();
				}
				if(defSecureServer!=null){
					defSecureServer.stopIt();
				}
				if(servers != null){
					Enumeration adds = servers.elements();
					while(adds.hasMoreElements()){
						((Server)adds.nextElement()).stopIt();
					}
				}
				stopped=true;
			}
		}

		Enumeration e = sessions.elements();

		while(e.hasMoreElements())
			((ApplicationSession)e.nextElement()).setInvalid(true);

		if(defaultSM){
			timerTracker.close();
			thManTracker.close();
			if(timer != null){
				timer = null;
				timerRef = null;
			}

			if(thpool != null){
				thpool = null;
				thpoolRef = null;
			}
			bc.removeServiceListener(this);
		}
	}

	static void flagUpdated(boolean plain, boolean newVal){
	}

	/**
	 * For the default manager, only the server stops and its port is unpublished; it stays in its
	 * slot. For a named manager, stopping either default server closes the whole manager,
	 * unregisters its HTTP service and removes it from the activator's table by name.
	 */
	void stopServer(Server server){
		if(defaultSM){
			server.stopIt();
			portUpdated(-1, server.port, !server.isSecure,
				server == defPlainServer ? 1 : server == defSecureServer ? 2 : 0);
		}else{
			if(server==defPlainServer){
				close();
				factory.httpReg.unregister();
				httpActivator.servManagers.remove(name);
			}else if(server==defSecureServer){
				close();
				factory.httpReg.unregister();
				httpActivator.servManagers.remove(name);
			}else{
				// An extra server of a named manager is stopped and removed from servers and from
				// whichever TLS list holds it.
				server.stopIt();
				servers.remove(server.pid);
				if(server.isSecure){
					if(server.secureStopped){
						secureStoped.removeElement(server);
					}else{
						secureStarted.removeElement(server);
					}
				}
				portUpdated(-1, server.port, !server.isSecure, 0);
			}
		}
	}

	/**
	 * Maintains the port properties of the registration: openPort and secureOpenPort for the
	 * defaults (cases 1 and 2), and int arrays additionalPorts and secureAdditionalPorts for extra
	 * servers (case 0). openPort -1 means removing prevPort; otherwise openPort is added or
	 * replaces prevPort.
	 */
	void portUpdated(int openPort, int prevPort, boolean plain,
			int serverCase){
		if(httpProps == null && openPort == -1){
			return;
		}
		if(openPort == -1){
			switch(serverCase){
				case 0:
					// A true flag selects additionalPorts: startServer and stopServer pass whether
					// the server is plain.
					String propName = plain ? "additionalPorts" :
							"secureAdditionalPorts";
					// The array is taken out of the table, and only a shortened copy is put back.
					int[] ports = (int[])httpProps.remove(propName);

					if(ports != null){
						for(int i= 0; i< ports.length; i++){
							if(ports[i] == prevPort){
								// The only entry is being removed, so the key stays absent.
								if(ports.length == 1){
									break;
								}
								// Copies around index i. Example: {80, 81, 82} with prevPort 81 (i
								// = 1) gives {80} then {82}, so the result is {80, 82}.
								int[] temp = new int[ports.length-1];
								if(i > 0){
									System.arraycopy(ports, 0, temp, 0, i);
								}
								if(i < ports.length -1){
									System.arraycopy(ports, (i+1), temp, i,
										ports.length - (i+1));
								}
								httpProps.put(propName, temp);
								break;
							}
						}
					}
					break;
				case 1:
					httpProps.remove("openPort");
					break;
				case 2:
					httpProps.remove("secureOpenPort");
					break;
			}
		}else{
			if(httpProps == null){
				httpProps = new Hashtable(3);
			}
			Integer iport;
			portCase: switch(serverCase){
				case 0:
					String propName = plain ? "additionalPorts" :
							"secureAdditionalPorts";
					int[] ports = (int[])httpProps.get(propName);
					if(ports != null){
						// A restarted server replaces its old port in the array already held by
						// httpProps, so no put is needed.
						if(prevPort != -1){
							for(int i = 0; i < ports.length; i++){
								if(ports[i] == prevPort){
									ports[i] = openPort;
									// changed in place: on to the push to the registration below
									break portCase;
								}
							}
						}
						// Otherwise the port is appended to a copy. Example: {80} plus 8081 gives
						// {80, 8081}.
						int[] tmp = new int[ports.length + 1];
						System.arraycopy(ports, 0, tmp, 0, ports.length);
						tmp[ports.length] = openPort;
						httpProps.put(propName, tmp);
					}else{
						httpProps.put(propName,
							new int[]{openPort});
					}
					break;
				case 1:
					iport = new Integer(openPort);
					httpProps.put("openPort", iport);
					break;
				case 2:
					iport = new Integer(openPort);
					httpProps.put("secureOpenPort", iport);
					break;
			}
		}
		// Every change is pushed to the HTTP service registration when one exists.
		if(factory.httpReg!=null){
			factory.httpReg.setProperties(httpProps);
		}
	}


	/**
	 * Binds one socket on one port. The TLS path goes through SSLUtil with this manager; the plain
	 * path uses maxUsers as the accept backlog. A null address binds all local addresses.
	 */
	private ServerSocket openServerSocket(boolean isPlain, int port,
		InetAddress ia, int maxUsers, String secureSocketProvider,
		String keyManagerFactoryAlgorithm,
		String keyManagerFactoryProvider,
		String trustManagerFactoryAlgorithm,
		String trustManagerFactoryProvider, String filter)
			throws Exception{
		if(httpActivator.LOG_DEBUG){
			httpActivator.log.debug(NLS.fmt("[HTTP] Trying to bind {0} to {1}:{2}",
				isPlain ? "HTTP Server PlainSocket" : "HTTP Server SecureSocket",
				(ia == null) ? "0.0.0.0" : ia.toString(),
				Integer.toString(port)),
				null);
		}
		ServerSocket ret = null;
		if(httpActivator.IS_SECURE && !isPlain){
			ret = SSLUtil.openSSLSocket(
					this, port,
					maxUsers, ia, secureSocketProvider, 
					keyManagerFactoryAlgorithm,
					keyManagerFactoryProvider, 
					trustManagerFactoryAlgorithm, 
					trustManagerFactoryProvider, filter);
		}else{
			ret = (ia==null) ? new ServerSocket(port, maxUsers)
				: new ServerSocket(port, maxUsers, ia);
		}
		return ret;
	}

	/**
	 * Tries the primary port, then the secondary port, then optionally sets the accept timeout.
	 * Example: port 80 already in use with secondary 8080 gives a socket on 8080; a negative
	 * secondary rethrows the first error.
	 */
	private ServerSocket openServerSocket(boolean isPlain,
		boolean setSoTimeout, int port,	int secondaryPort, InetAddress ia,
		int maxUsers, String secureSocketProvider, 
		String keyManagerFactoryAlgorithm, String keyManagerFactoryProvider, 
		String trustManagerFactoryAlgorithm, 
		String trustManagerFactoryProvider, String filter)
			throws Exception{
		ServerSocket ret = null;
		try{
			ret = openServerSocket(isPlain, port, ia, maxUsers,
					secureSocketProvider, keyManagerFactoryAlgorithm, keyManagerFactoryProvider, 
					trustManagerFactoryAlgorithm, trustManagerFactoryProvider, filter);
		}catch (Exception firstEx){
			// For this message no fallback is tried. The stack trace is logged only above log
			// level 2; otherwise only the exception text goes into the message.
			if(firstEx.getMessage()=="No SSLServerSocketFactory found!"){
				if(httpActivator.log.getLogLevel()>2){
					httpActivator.log.warning(NLS.fmt(
						"[HTTP] Could not bind {0} at address and primary port {1}:{2}",
							isPlain ? "HTTP Server PlainSocket" : "HTTP Server SecureSocket",
							(ia == null) ? "0.0.0.0" : ia.toString(),
							Integer.toString(port)), firstEx);
				}else{
					httpActivator.log.warning(NLS.fmt(
						"[HTTP] Could not bind {0} at address and primary port {1}:{2} Exc: {3}",
							isPlain ? "HTTP Server PlainSocket" : "HTTP Server SecureSocket",
							(ia == null) ? "0.0.0.0" : ia.toString(),
							Integer.toString(port),firstEx.toString()), null);
				}
				throw firstEx;
			}else{
				httpActivator.log.info(NLS.fmt(
				"[HTTP] Could not bind {0} at address and primary port {1}:{2}. Starting server on the secondary port.. ",
						isPlain ? "HTTP Server PlainSocket" : "HTTP Server SecureSocket",
						(ia == null) ? "0.0.0.0" : ia.toString(),
						Integer.toString(port)));
				try{
					if(secondaryPort < 0){
						httpActivator.log.warning(NLS.fmt(
					"[HTTP] No secondary port set for {0}. Server will not be started",
							isPlain ? "HTTP Server PlainSocket" : "HTTP Server SecureSocket"), null);
						throw firstEx;
					}
					ret = openServerSocket(isPlain, secondaryPort, ia, maxUsers,
							secureSocketProvider, keyManagerFactoryAlgorithm,
							keyManagerFactoryProvider, 
							trustManagerFactoryAlgorithm, 
							trustManagerFactoryProvider, filter);
				}catch (Exception secondEx){
					httpActivator.log.error(NLS.fmt(
						"[HTTP] Could not bind {0} at address and secondary port {1}:{2}",
							isPlain ? "HTTP Server PlainSocket" : "HTTP Server SecureSocket",
							(ia == null) ? "0.0.0.0" : ia.toString(),
							Integer.toString(secondaryPort)), firstEx);
					throw secondEx;
				}
			}
		}
		try{
			// The 2000 ms accept timeout needs both the argument and the activator flag; callers
			// pass the activator flag itself, so in practice that flag alone decides.
			if(setSoTimeout){
				if(ret != null && httpActivator.setSoTimeout){
					ret.setSoTimeout(2000);
				}
			}
		}catch (SocketException e){
			httpActivator.log.error(NLS.fmt(
				"[HTTP] Could not set SO_TIMEOUT to {0}",
					isPlain ? "HTTP Server PlainSocket" : "HTTP Server SecureSocket"), e);
		}
		return ret;
	}
	/**
	 * Reacts to SSLServerSocketFactory services, as filtered in the constructor. The lists are
	 * copied (the queue of stopped servers also emptied) under the lock, and servers are restarted
	 * or closed outside it.
	 */
	public void serviceChanged(ServiceEvent event){
		switch(event.getType()){
			case ServiceEvent.REGISTERED:
				Server[] stopped = null;
				synchronized (this){
					if(secureStoped==null){
						return;
					}
					stopped = new Server[secureStoped.size()];
					secureStoped.copyInto(stopped);
					// The queue is emptied: a server that still finds no factory queues itself again.
					secureStoped.removeAllElements();
				}
				// Each queued server is restarted on and through the privileged path; isPlain is
				// the inverse of isSecure, and primPort gives the configured primary port.
				for(int i=0; i< stopped.length; i++){
					stopped[i].secureStopped = false;
					startServer(stopped[i].pid, !stopped[i].isSecure,
						stopped[i].primPort, stopped[i].secondaryPort, 
						stopped[i].addr,
						stopped[i].maxUsers, stopped[i].requestTimeout,
						stopped[i].responseTimeout, stopped[i].persistentConnection,
						true,true, stopped[i].secureSocketProvider,
						  stopped[i].keyManagerFactoryAlgorithm,
						  stopped[i].keyManagerFactoryProvider,
						  stopped[i].trustManagerFactoryAlgorithm,
						  stopped[i].trustManagerFactoryProvider,
						  stopped[i].filter);
				}
				break;
			case ServiceEvent.UNREGISTERING:
				Server[] started = null;
				// Servers are matched by reference identity with the factory they were bound
				// through; non-matching entries are nulled so only matches are queued below.
				ServiceReference sslRef = event.getServiceReference();
				boolean matched;

				synchronized (this){
					if(secureStarted==null){
						return;
					}
					started = new Server[secureStarted.size()];
					secureStarted.copyInto(started);
					matched = false;
				}
				for(int i=0; i< started.length; i++){
					if(sslRef == started[i].sslRef){
						started[i].close();
						matched = true;
					}else{
						started[i] = null;
					}
				}
				if(matched){
					synchronized (this){
						if(secureStoped == null){
							secureStoped = new Vector(3);
						}
						for(int i=0; i < started.length; i++){
							if(started[i] != null){
								secureStoped.addElement(started[i]);
								started[i].secureStopped = true;
							}
						}
					}
				}
				break;
		}
	}
	/**
	 * Keeps only the first Timer service; returning null for others means the tracker does not
	 * track them.
	 */
	public Object addingService(ServiceReference reference){
		if(timer == null){
			timer = (Timer)bc.getService(reference);
			if(timer != null){
				timerRef = reference;
				return timer;
			}
		}
		return null;
	}
	public void modifiedService(ServiceReference reference,Object service){
	}
	public void removedService(ServiceReference reference,Object service){
		// Only the timer is tracked
		if(timerRef==reference){
			bc.ungetService(timerRef);
			timerRef = null;
			timer = null;
		}
	}

	/**
	 * Tracks the ThreadPoolManager service for Server, keeping the first one in thpool and
	 * thpoolRef. While there is none, Server runs each connection in a thread of its own.
	 */
	static class THPoolTracker implements ServiceTrackerCustomizer {
		/**
		 * Same first-one-wins rule as the timer: later pools are not tracked, and removing the
		 * kept one clears it so the next added pool can take its place.
		 */
		public Object addingService(ServiceReference reference){
			if(thpool == null){
				thpool = (ThreadPoolManager)bc.getService(reference);
				if(thpool != null){
					thpoolRef = reference;
					return thpool;
				}
			}
			return null;
		}
		public void modifiedService(ServiceReference reference,Object service){
		}
		public void removedService(ServiceReference reference,Object service){
			if(thpoolRef==reference){
				bc.ungetService(thpoolRef);
				thpoolRef = null;
				thpool = null;
			}
		}
	}
	
	/**
	 * Turns a missing class into NoClassDefFoundError, so the tracker setup in the constructor
	 * fails with an Error rather than a checked exception.
	 */
	static Class classForName(String className) {
	    try {
	      return Class.forName(className);
	    } catch (ClassNotFoundException ex) {
	      throw new NoClassDefFoundError(ex.getMessage());
	    }
	}
}
