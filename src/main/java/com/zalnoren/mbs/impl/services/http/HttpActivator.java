/*
 * Starts and configures the bundle's HTTP service. start reads system properties into static
 * settings, and reads one Configuration Admin record only for the plain and secure switches that
 * have no system property. It then registers the default HTTP service factory with its
 * ServerManager, and registers this object as a managed service, managed service factories and
 * pluggable commands. Later, Configuration Admin calls updated(Dictionary) for MIME types, root
 * folder, session timeout, GZIP types and aliases, and updated(String, Dictionary) for each plain
 * or secure server, keyed by server name. A timer applies defaults for any part that has not been
 * configured by then, with synch serializing it against the factory callbacks. stop undoes the
 * registrations and clears the statics.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;

public class HttpActivator implements BundleActivator, ManagedService, ManagedServiceFactory, TimerListener, ServiceFactory {

	/**
	 * Created in start and closed in stop; public and static, so other code logs through the same
	 * instance.
	 */
	public static Log log;

	/**
	 * Both class names under which every HTTP service factory is registered, the default one in
	 * start and each named one in updated(String, Dictionary).
	 */
	final static String[] REG_CLASSES_HTTP = new String[] {"org.osgi.service.http.HttpService", "com.zalnoren.mbs.services.http.HttpHelper"};
	static boolean toTimeWatch = false;
	/**
	 * Which server kinds run; set in start from properties or configuration, and changed at
	 * runtime by updated(Dictionary).
	 */
	static boolean IS_SECURE = false;
	static boolean ON_PLAIN = true;
	
	/**
	 * PLAIN_PID and SECURE_PID are the factory PIDs; updated(String, Dictionary) compares the
	 * incoming service.factoryPid against them to pick plain or secure handling.
	 */
	final static String PLAIN_PID ="mbs.http.plain";
	final static String COMMON_PID ="mbs.http.pid";
	final static String SECURE_PID ="mbs.https.secure";
	private ServiceRegistration servRegMS;
	private ServiceRegistration servRegMSFPlain;
	private ServiceRegistration servRegMSFSecure;
	/**
	 * Lock shared by timer, updated(String, Dictionary) and deleted, so fallback defaults and
	 * factory configurations never interleave.
	 */
	private Object synch = new Object();
	/**
	 * Set when the matching configuration has arrived; timer checks them and applies defaults only
	 * for parts still false.
	 */
	private boolean mimeUpdated = false;
	private boolean plainUpdated = false;
	private boolean secureUpdated = false;
	
	static boolean setSoTimeout = false;
	
	static HttpServiceFactory defHttpServiceFactory;
	/*
	 * Default ServerManager in the default HTTP Service<br>
	 */
	static ServerManager defServerManager;
	/**
	 * Maps a configuration name to its ServerManager for every name other than DEF_NAME; created
	 * lazily and closed in stop.
	 */
	static Hashtable servManagers;
	ServiceRegistration defaultHttpReg;
	/**
	 * Name treated as the default server manager; the mbs.http.defaultServerName property replaces
	 * it when set.
	 */
	static String DEF_NAME = "default";	
	private ServiceRegistration servRegPluggable;
	private HttpPluggable httpPluggable;
	
	public static boolean LOG_DEBUG = false;
	static boolean startup = false;
	/**
	 * Allocated only when startup measurement is on: [0] is the latest tick, [1] the previous one
	 * and [2] the start tick.
	 */
	static long[] time = null;
	static long flushTimeOut;
	
	/**
	 * Precondition: time is non-null, so callers guard with startup. It moves time[0] into
	 * time[1], stores the current tick and logs the difference; ticks 100 then 130 log st followed
	 * by 30.
	 */
	static void timeLog(String st) {
		time[1] = time[0];
		log.measure(st + "" + (( time[0] = com.zalnoren.util.time.Time.getTick()) - time[1]));
	}
	
	/**
	 * Only a case-insensitive "true" gives true; a missing or other value gives false.
	 */
	boolean getBoolean(Properties sysprops, String key) {
		String val = sysprops.getProperty(key);
		return (val != null && val.equalsIgnoreCase("true"));
	}
	
	/**
	 * A missing or unparsable value such as "abc" gives def, because every Throwable is caught.
	 */
	int getInt(Properties sysprops, String key, int def) {
		try {
			String val = sysprops.getProperty(key);
			return (val == null) ? def : Integer.parseInt(val);
		} catch (Throwable t) {	return def; }
	}
	
	/**
	 * Same rule as getInt, for long values.
	 */
	long getLong(Properties sysprops, String key, long def) {
		try {
			String val = sysprops.getProperty(key);
			return (val == null) ? def : Long.parseLong(val);
		} catch (Throwable t) {	return def; }
	}
	
	/**
	 * The ServerManager is created before the managed services are registered because both updated
	 * methods return at once while defServerManager is null. The log is created before the
	 * configuration read, whose IOException handler writes to it.
	 */
	public void start(final BundleContext bc) throws Exception {
		// Static so timer and other classes reach the context; stop sets it back to null.
		HttpActivator.bc = bc;
		// Security is on when a ConditionalPermissionAdmin service is present; the flag is passed
		// to every server start.
		security = (bc.getServiceReference ("org.osgi.service.condpermadmin.ConditionalPermissionAdmin") != null);
		Properties sysprops = com.zalnoren.util.common.PropertyUtils.getProperties(bc);
		DISABLE_MAX_AGE = getBoolean(sysprops, "mbs.http.session.cookie.ie.disableExpire");
		startup = (getBoolean(sysprops, "mbs.measurements.full") || getBoolean(sysprops, "mbs.measurements.bundles"));
		if (startup) {
			long tmp = com.zalnoren.util.time.Time.getTick();
			time = new long[] { tmp, 0, tmp };
		}
		IS_SECURE = getBoolean(sysprops, "mbs.http.secureConnection");
		// Plain defaults to on; only the exact, case-sensitive "false" disables it, unlike
		// getBoolean.
		ON_PLAIN = !"false".equals(sysprops.getProperty("mbs.http.onPlainServer"));
		// True when the property is absent, so Configuration Admin values override only switches
		// that have no system property.
		boolean checkSecure = (sysprops.get("mbs.http.secureConnection") == null);
		boolean checkPlainOn = (sysprops.get("mbs.http.onPlainServer") == null);

		log = new Log(bc);
		log.setPrintOnConsole(getBoolean(sysprops, "mbs.http.console"));
		log.setDebug(LOG_DEBUG = getBoolean(sysprops, "mbs.http.debug"));

		if (checkPlainOn || checkSecure) {
			try {
				// The Class object is resolved once and cached in its static field; classForName
				// turns a missing class into NoClassDefFoundError.
				ServiceReference ref = bc.getServiceReference((classConfigurationAdmin == null ? classConfigurationAdmin = classForName("org.osgi.service.cm.ConfigurationAdmin") : classConfigurationAdmin).getName());
				if (ref != null) {
					ConfigurationAdmin confAdmin = (ConfigurationAdmin) bc.getService(ref);
					if (confAdmin != null) {
						// Matches only the COMMON_PID configuration bound to this bundle's
						// location that has no name property. Only the first match is read.
						String filter = "(&(&(service.pid=" + COMMON_PID + ")(service.bundleLocation=" + bc.getBundle().getLocation() + "))(!(name=*)))";
						Configuration[] configs = confAdmin.listConfigurations(filter);
						if (configs != null && configs.length != 0) {
							Configuration configuration = configs[0];
							Dictionary props = configuration.getProperties();
							if (props != null) {
								if (checkPlainOn) {
									Object value = props.get("onPlainServer");
									if (value != null) {
										ON_PLAIN = ((Boolean) value).booleanValue();
									}
								}
								if (checkSecure) {
									Object value = props.get("secureConnection");
									if (value != null) {
										IS_SECURE = ((Boolean) value).booleanValue();
									}
								}
							}
						}
					}
					// The ConfigurationAdmin service is released once its values have been read.
					bc.ungetService(ref);
				}
			} catch (IOException exc) {
				log.warning("Error getting the configuration", exc);
			}
		}
		
		if (startup) { timeLog("[HTTP Activator] [BEGIN - start method] Creating Log instance took "); }
		toTimeWatch = getBoolean(sysprops, "mbs.http.timewatch");
		HttpConstants.workaround_schindler = getBoolean(sysprops, "mbs.cookies.nullvalues");
		HttpConstants.encrypt_cookies = getBoolean(sysprops, "mbs.cookies.encrypt");
		HttpConstants.workaround_vzug = getBoolean(sysprops, "mbs.http.cookies.vzug");
		// When the flag is set, the alternative SET_COOKIE_1 header constant replaces SET_COOKIE.
		if (HttpConstants.workaround_vzug)
			HttpConstants.SET_COOKIE = HttpConstants.SET_COOKIE_1;
			
		HttpConstants.RESP_BUFFER_SIZE = getInt(sysprops, "mbs.http.buffersize", 1024);
		HttpConstants.REQ_BUFFER_SIZE = getInt(sysprops, "mbs.http.request.buffersize", 1024);
		HttpConstants.resprops_cache = getBoolean(sysprops, "mbs.http.cache");
		try {
			String val = sysprops.getProperty("mbs.http.flushtimeout");
			// An absent or unparsable value leaves the flush timeout at 0.
			flushTimeOut = (val == null) ? 0 : new Long(val).longValue();
		} catch (Exception e) { flushTimeOut = 0; }
		HttpConstants.resprops_doNotChunk = getBoolean(sysprops, "mbs.http.doNotChunkResources");
		HttpConstants.noHostHeaderCheck = getBoolean(sysprops, "mbs.http.nohostcheck");
		HttpConstants.charEncoding = sysprops.getProperty("mbs.http.encoding", "ISO8859_1");
		HttpConstants.anonymousConnect = getBoolean(sysprops, "mbs.useradmin.anonymousConnect");
		HttpConstants.checkAliasForLastAccess = getBoolean(sysprops, "mbs.http.session.checkAliasForLastAcess");
		String temp = sysprops.getProperty("mbs.http.certificateCheck");
		// The certificate chain is read only for the two listed values; any other value or absence
		// turns it off.
		HttpConstants.getCertificateChain = "jdk12".equals(temp) || "prcrypt".equals(temp);
		temp = sysprops.getProperty("mbs.http.defaultServerName");
		if (temp != null) DEF_NAME = temp;
		HttpConstants.disableDirlList = getBoolean(sysprops, "mbs.http.rootdir.disableList");
		HttpConstants.rootDirNoCache = getBoolean(sysprops, "mbs.http.rootdir.noCache");
		if (startup) { timeLog("[HTTP Activator] Reading some system properties took "); }

		defHttpServiceFactory = new HttpServiceFactory(bc);
		if (startup) { timeLog("[HTTP Activator] Creating HttpServiceFactory took "); }
		// Registered with no properties; the registration is kept both here and in the factory's
		// httpReg.
		defaultHttpReg = bc.registerService(REG_CLASSES_HTTP, defHttpServiceFactory, null);
		defHttpServiceFactory.httpReg = defaultHttpReg;
		if (startup) { timeLog("[HTTP Activator] Registering HttpService took "); }
			
		setSoTimeout = getBoolean(sysprops, "mbs.so.timeout");
		// The same manager is reachable through defServerManager and the default factory.
		defHttpServiceFactory.serverManager = defServerManager = new ServerManager(bc, this);
		if (startup) { timeLog("[HTTP Activator] Creating ServerManager took "); }
			
		// One table serves all three registrations, and each put overwrites the PID. With both
		// switches on, the plain factory gets mbs.http.plain, the secure one mbs.https.secure, and
		// the managed service mbs.http.pid.
		Dictionary regProps = new Hashtable(1, 1.0f);
		String registerManagedServiceProp = sysprops.getProperty("mbs.http.registerManagedService");
		// Registration happens when the property is missing or is "true" in any case; otherwise
		// timer(0) applies all defaults at once, because no configuration can arrive.
		if (registerManagedServiceProp == null || Boolean.valueOf(registerManagedServiceProp).booleanValue()) {
			if (ON_PLAIN) {
				regProps.put(Constants.SERVICE_PID, PLAIN_PID);
				servRegMSFPlain = bc.registerService((classManagedServiceFactory == null ? classManagedServiceFactory = classForName("org.osgi.service.cm.ManagedServiceFactory") : classManagedServiceFactory).getName(), this, regProps);
			}
			if (startup) { timeLog("[HTTP Activator] Registering ManagedService with PLAIN_PID took "); }
			
			if (IS_SECURE) {
				regProps.put(Constants.SERVICE_PID, SECURE_PID);
				servRegMSFSecure = bc.registerService((classManagedServiceFactory == null ? classManagedServiceFactory = classForName("org.osgi.service.cm.ManagedServiceFactory") : classManagedServiceFactory).getName(), this, regProps);
			}
	
			regProps.remove("service.factoryPid");
			regProps.put(Constants.SERVICE_PID, COMMON_PID);
			servRegMS = bc.registerService((classManagedService == null ? classManagedService = classForName("org.osgi.service.cm.ManagedService") : classManagedService).getName(), this, regProps);
			if (startup) { timeLog("[HTTP Activator] Registering ManagedService with COMMON_PID took "); }

			// fall back to the defaults if no configuration arrives in time
			if (!mimeUpdated || ((!plainUpdated) && ON_PLAIN) || ((!secureUpdated) && IS_SECURE) ) {
				// Delay read from mbs.http.waitForConfig, default 5000; stop removes the listener.
				TimerRef.notifyAfter(this, getLong( sysprops, "mbs.http.waitForConfig", 5000), 0);
			}
		} else timer(0);
			
		regProps = new Hashtable(2, 1.0f);
		regProps.put("group", "http");
		regProps.put("description", "HTTP Service commands");
		// This object is the ServiceFactory, and getService hands out an HttpPluggable for this
		// registration.
		servRegPluggable = bc.registerService((classPluggableCommands == null ? classPluggableCommands = classForName("com.zalnoren.util.pcommands.PluggableCommands") : classPluggableCommands).getName(), this, regProps);
		if (startup) { timeLog("[HTTP Activator] Creating and registering HttpPluggable commands took "); }
		
		// Filters are on by default; only the exact "true" keeps them on.
		useFilters = "true".equals(sysprops.getProperty("mbs.http.useServletFilters", "true" ));
		if (useFilters) {
			Class c = null;
			try {
				// Probing the regex class first means filters load only where it exists; any
				// Throwable during loading logs and disables filters, so stop skips their cleanup.
				Class.forName("java.util.regex.Pattern");
				c = Class.forName("com.zalnoren.mbs.impl.services.http.FiltersFactory");
				filtersReg = bc.registerService(
					(classFiltersManager == null? classFiltersManager = classForName("com.zalnoren.mbs.services.http.FiltersManager") : classFiltersManager).getName(), 
					filters = (FiltersFactory)c.newInstance(), null);
			} catch (Throwable t) {
				log.info(NLS.fmt("Error loading FiltersManager: {0}", t));
				useFilters = false;
			}
		}
		
		if (startup) {
			timeLog("[HTTP Activator] Updating props took ");
			log.measure("[HTTP Activator] [END - start method] HTTPActivator.start() method executed for " + (time[0]-time[2]));
			// Dropped after the final measurement, so later timeLog calls are not expected.
			time=null;
		}
	}
	
	/**
	 * Fills in defaults for whatever configuration has not delivered. Default MIME and root
	 * resources load only when mimeUpdated is false. Plain servers start with type 1 after the
	 * port properties are read, secure ones with type 2.
	 */
	public void timer(int type) {
		synchronized (synch) {
			if (mimeUpdated &&  plainUpdated && secureUpdated) return;
			if (!mimeUpdated) loadDefaultResources();
			Properties sysProperties = null;
			// Properties are read again here rather than reused from start.
			sysProperties = com.zalnoren.util.common.PropertyUtils.getProperties(bc);
			if (ON_PLAIN && (!plainUpdated)) {
				readPlainSystemProperties(sysProperties);
				defServerManager.startDefaultServers( security, 1);
			}
			if (IS_SECURE && (!secureUpdated)) {
				readSecureSystemProperties(sysProperties);
				defServerManager.startDefaultServers( security, 2);
			}
		
		}
	}

	/**
	 * Configuration info - server switches, root folder, session timeout, MIME types, GZIP types, aliases.
	 */
	public void updated(final Dictionary props) throws ConfigurationException {
		// Returns before the manager exists or after stop has cleared it.
		if (defServerManager == null) return;
		ConfigurationException ex = null;
		
		// An absent configuration is ignored; timer supplies the defaults instead.
		if (props == null) {
			return;
		}
		
		// Holds the key being read, so the error message can name the property that failed to
		// cast.
		String lastProperty = null;
		try {
			Boolean plainValue = (Boolean) props.get("onPlainServer");
			Boolean secureValue = (Boolean) props.get("secureConnection");
			// The static switch is updated within the call; flagUpdated gets true for the plain
			// switch and false for the secure one.
			if (plainValue != null && plainValue.booleanValue() != ON_PLAIN) {
				ServerManager.flagUpdated(true, ON_PLAIN = plainValue.booleanValue());
			}
			if (secureValue != null && secureValue.booleanValue() != IS_SECURE) {
				ServerManager.flagUpdated(false, IS_SECURE = secureValue.booleanValue());
			}
			// Created here too, in case configuration arrives before the defaults have run.
			if (HttpConstants.map == null) HttpConstants.map = new MimeMap(10);
			
			String rootAlias = (String) props.get("rootdiralias");
			String rootResource = (String) props.get("rootdirresource");
			
			// Root resources are re-registered when the alias or resource changed, or when nothing
			// is registered at the current alias. A null rootAlias never equals the current one,
			// so it also enters this branch.
			if (!HttpConstants.rootDirAlias.equals(rootAlias)
				|| !HttpConstants.rootDirResource.equals(rootResource)
				|| defHttpServiceFactory.aliases.get(HttpConstants.rootDirAlias) == null) {
				try {
					// A free alias unregisters the old root, if any, and registers the new one. An
					// alias held by a RootHttpContextImpl is replaced. An alias held by any other
					// context records an error, and processing continues.
					if (defHttpServiceFactory.aliases.get(rootAlias) == null) {
						if (defHttpServiceFactory.aliases.get(HttpConstants.rootDirAlias) != null)
							defHttpServiceFactory.unregRootResources();
						HttpConstants.rootDirAlias = rootAlias;
						HttpConstants.rootDirResource = rootResource;
						defHttpServiceFactory.registerRootResources(rootAlias, rootResource, new RootHttpContextImpl());
					} else {
						AliasPropertiesImpl ap = (AliasPropertiesImpl) defHttpServiceFactory.aliases.get(rootAlias);
						if (ap.httpCtx instanceof RootHttpContextImpl) {
							defHttpServiceFactory.unregRootResources();
							HttpConstants.rootDirAlias = rootAlias;
							HttpConstants.rootDirResource = rootResource;
							defHttpServiceFactory.registerRootResources(rootAlias, rootResource, new RootHttpContextImpl());
						} else {
							ex = new ConfigurationException("rootdiralias", NLS.fmt("Root folder alias \"{0}\"  has already been registered by another bundle!", rootAlias));
						}
					}
				} catch (Exception e ){ 
					log.error("[HTTP] Error while registering root resources!", e);
					ex = new ConfigurationException("rootDirAlias", NLS.fmt("Root dir alias \"{0}\"  could not be registered: {1}", rootAlias, e.getMessage()));
				}
			}
			// A value that is not an Integer throws ClassCastException, and the catch below
			// reports it under sessiontimeout.
			ApplicationSession.sessionTimeout = (Integer) props.get(lastProperty = "sessiontimeout");
			String[] mimes = (String[]) 
				props.get(lastProperty = "mimemap");
				// The map is emptied only for a valid mimemap, so a missing or odd-length one keeps
				// the content types in force. For example, {"txt","text/plain","html","text/html"}
				// gives two mappings.
			if ((mimes != null) && (mimes.length % 2 == 0)) {
				HttpConstants.map.clear();
				// i advances twice per pass: i=0 reads mimes[0] and mimes[1], then i=2 reads the
				// next pair.
				for (int i = 0; i < mimes.length; i++)
					HttpConstants.map.addContentType(mimes[i], mimes[++i]); 
			} else ex = new ConfigurationException(lastProperty, "MIME types are null or of odd length!");
			
			// Include and exclude lists are passed as read, possibly null.
			GZIPMap.setTypes( (String[]) props.get("gzipinclude"), (String[]) props.get("gzipexclude"));
			
			// pairs of alias and alternative
			String[] arr = (String[]) props.get(lastProperty = "aliases");
			if (arr != null && arr.length % 2 != 0) 
				ex = new ConfigurationException(lastProperty, "Aliases must be even number!");
			else if (arr != null) {
				// Old alternative registrations are removed before rebuilding. A repeated alias
				// appends, so {"/a","/x","/a","/y"} adds "/x" and then "/y" to the alternatives
				// for "/a".
				defHttpServiceFactory.cleanAlternativeRegistrations();
				for (int i = 0; i < arr.length; i+= 2) {
					String[] alternatives = (String[]) defHttpServiceFactory.aliasToAlternatives.get(arr[i]);
					if (alternatives == null) {
						defHttpServiceFactory.aliasToAlternatives.put(arr[i], new String[] {arr[i+1]});
					} else {
						// The new alternative goes last, and the earlier ones are copied in front
						// of it.
						String[] extended = new String[alternatives.length+1];
						extended[extended.length-1] = arr[i+1];
						System.arraycopy(alternatives, 0, extended, 0, alternatives.length);
						defHttpServiceFactory.aliasToAlternatives.put(arr[i], extended);
					}
				}
				defHttpServiceFactory.registerAlternatives();
			}
			// Set whenever no exception escaped, even if an error was recorded for the MIME map or
			// aliases, so timer will not load the default MIME types afterwards.
			mimeUpdated = true;
		} catch (Exception e) {
			log.error("[HTTP] Error while configuring resource properties!",e);
			ex = new ConfigurationException(lastProperty, NLS.fmt("Error while getting property \"{0}\"", e.getMessage()));
		}
		
		// Errors are collected while every property is still processed; only the last one recorded
		// is thrown.
		if (ex != null) {
			throw ex;
		}
	}
	
	/**
	 * The plain port is accepted only in 1..65535 and when it differs from the current one; "8080"
	 * with port 80 gives 8080. The secondary port allows 0..65535 and must differ from the main
	 * port as it stands after that update.
	 */
	private void readPlainSystemProperties(Properties sysProperties) {
		int temp = getInt(sysProperties, "org.osgi.service.http.port", HttpConstants.port);
		if ((temp != HttpConstants.port) && isCorrect(1, 65535, temp)) HttpConstants.port = temp;
		temp = getInt(sysProperties, "mbs.http.secondaryPort", HttpConstants.secondaryPort);
		if ((temp != HttpConstants.port) && isCorrect(0, 65535, temp)) 
			HttpConstants.secondaryPort = temp;
	}

	/**
	 * The secure port must lie in 1..65535 and differ from the plain port; otherwise the current
	 * secure port stays.
	 */
	private void readSecureSystemProperties(Properties sysProperties) {
		int temp = getInt(sysProperties, "org.osgi.service.http.port.secure", HttpConstants.securePort);
		if ((temp != HttpConstants.port) && isCorrect(1, 65535, temp)) HttpConstants.securePort = temp;
	}

	/**
	 * Registers the root folder at the current alias and resource, then adds the default content
	 * types without clearing the map. Text and application types are compressed, except zip
	 * archives.
	 */
	private void loadDefaultResources() {
		if (defHttpServiceFactory != null) try {
				defHttpServiceFactory.registerRootResources(HttpConstants.rootDirAlias, 
				HttpConstants.rootDirResource, new RootHttpContextImpl());
		} catch (Exception e) { log.error("[HTTP] Error while registering Root Folder Resource!", e); }
		if (HttpConstants.map == null ) HttpConstants.map = new MimeMap(10);
		HttpConstants.map.addContentType("txt", 	"text/plain");		
		HttpConstants.map.addContentType("html", 	"text/html");
		HttpConstants.map.addContentType("htm", 	"text/html");
		HttpConstants.map.addContentType("css", 	"text/css");
		HttpConstants.map.addContentType("js", 		"text/javascript");
		HttpConstants.map.addContentType("xml", 	"text/xml");
		HttpConstants.map.addContentType("gif", 	"image/gif");
		HttpConstants.map.addContentType("jpg", 	"image/jpeg");
		HttpConstants.map.addContentType("jpe", 	"image/jpeg");
		HttpConstants.map.addContentType("jpeg", 	"image/jpeg");
		HttpConstants.map.addContentType("png", 	"image/png");
		HttpConstants.map.addContentType("ico", 	"image/x-icon");
		HttpConstants.map.addContentType("jar",		"application/x-zip-compressed");
		String[] include = {"text/*", "application/*"};
		String[] exclude = {"application/x-zip-compressed"};
		GZIPMap.setTypes(include, exclude);
	}

	/**
	 * Descriptive name reported for the managed service factory registrations.
	 */
	public String getName() {
		return "HTTP Server Configuration";
	}
	
	/**
	 * Called once per server configuration. A null or DEF_NAME name uses the default manager, and
	 * any other name reuses or creates a manager with its own factory. service.factoryPid selects
	 * plain or secure handling.
	 */
	public void updated(final String pid, final Dictionary props) throws ConfigurationException {
		if (defServerManager == null) return;
		synchronized (synch) {
			if (props == null) {
				// A deleted configuration wakes any thread waiting on synch and changes nothing.
				synch.notify();
				return;
			}
			String fpid = (String) props.get("service.factoryPid");
			String name = (String) props.get("name");
			ServerManager sman = null;
			HttpServiceFactory factory = null;
			if (name == null || name.equals(DEF_NAME)) {
				sman = defServerManager;
			} else {
				if (servManagers == null) servManagers = new Hashtable(3);
				if ((sman = (ServerManager) servManagers.get(name)) == null) {
					// Named factories use the no-argument constructor and are registered below
					// through HttpServiceFactory's static context.
					factory = new HttpServiceFactory();
					factory.serverManager = sman = new ServerManager(factory, name);
					servManagers.put(name, sman);
				} else {
					factory = sman.factory;
				}
			}
			if (PLAIN_PID.equals(fpid)) {
				plainUpdated = true;
				sman.updated(pid, props, true, security);
			} else if (SECURE_PID.equals(fpid)) {
				secureUpdated = true;
				sman.updated(pid, props, false, security);			
			} // ignore everything else
			if (sman == defServerManager) {
				// The name is copied into the default registration's properties only the first
				// time, so later name changes do not alter it.
				if (name != null && defServerManager.httpProps.get("name") == null) {
					defServerManager.httpProps.put("name", name);
					// setProperties republishes the default service with the updated properties.
					defaultHttpReg.setProperties(defServerManager.httpProps);
				}
			} else {
				if (factory.httpReg == null) {
					// A named factory is registered once, on its first configuration, with its
					// manager's properties.
					factory.httpReg = HttpServiceFactory.bc.registerService(REG_CLASSES_HTTP, factory, sman.httpProps);
				}
			}
		}
	}

	/**
	 * Searches the default manager first, then the named ones, and stops the first server with
	 * this PID. The manager and its factory stay registered even when their last server stops.
	 */
	public void deleted(String pid) {
		if (defServerManager == null) return;
		synchronized (synch) {
			Server server = defServerManager.getServer(pid);
			if (server != null) {
				defServerManager.stopServer(server);
			} else if (servManagers != null) {
				Enumeration smans = servManagers.elements();	
				ServerManager sman = null;
				while (smans.hasMoreElements()) {
					sman = (ServerManager) smans.nextElement();
					if ((server = sman.getServer(pid)) != null) {
						sman.stopServer(server);
						break;
					}
				}
			}
		}
	}

	/**
	 * Registrations are undone before their objects close. The timer listener is removed before
	 * defServerManager, which timer uses, is cleared. The finally block closes the log and clears
	 * the context even if an unregister throws.
	 */
	public void stop(BundleContext bc) throws Exception {
		try {
			if (useFilters) {
				FiltersManagerImpl.close();
				filtersReg.unregister();
				filters = null;
			}
			if (servRegMSFPlain != null) {
				servRegMSFPlain.unregister();
				servRegMSFPlain = null; }
			if (servRegMSFSecure != null) {
				servRegMSFSecure.unregister();
				servRegMSFSecure = null; }
			if (servRegMS != null) {
				servRegMS.unregister();
				servRegMS = null; }
			TimerRef.removeListener(this, 0);
			Buffer.clear();
			defaultHttpReg.unregister();
			defaultHttpReg = null;
			defHttpServiceFactory.close();
			defHttpServiceFactory = null;
			defServerManager.close();
			defServerManager = null;
			if (servManagers != null) {
				Enumeration smans = servManagers.elements();
				ServerManager sman = null;
				while (smans.hasMoreElements()) {
					sman = (ServerManager) smans.nextElement();
					// An IllegalStateException from an already unregistered factory is ignored, so
					// the remaining managers still close.
					try { sman.factory.httpReg.unregister(); } catch (IllegalStateException ise) { /* ignore - already unregistered */ }
					sman.factory.close();
					sman.close();
				}
			}
			servManagers = null;
			if (servRegPluggable != null) servRegPluggable.unregister();
			servRegPluggable = null;
			httpPluggable = null;
		} finally {
			log.close();
			HttpActivator.bc = null;
		}
	}
	
	/**
	 * Both bounds are inclusive.
	 */
	private boolean isCorrect(int min, int max, int value) {
		return (value >= min && value <= max);
	}
	
	/**
	 * The configuration registrations, and any registration with a service.pid, get this object;
	 * that also covers calls made while a field is still unassigned during registerService. The
	 * pluggable registration, or any with a group property while servRegPluggable is still null,
	 * shares one lazily created HttpPluggable.
	 */
	public Object getService(Bundle b, ServiceRegistration sr) {
		ServiceReference sf = sr.getReference();
		if (sr == servRegMSFPlain || sr == servRegMSFSecure || sr == servRegMS 
			|| sf.getProperty(Constants.SERVICE_PID)!=null) return this;
		else if (sr == servRegPluggable
			|| sr != servRegPluggable && servRegPluggable == null
				&& sf.getProperty("group")!=null) {
			if (httpPluggable == null) httpPluggable = new HttpPluggable();
			return httpPluggable;
		}
		return null;
	}
	
	/**
	 * Nothing is released; the HttpPluggable instance lives until stop clears it.
	 */
	public void ungetService(Bundle b, ServiceRegistration sr, Object o) {}

	/**
	 * Class objects resolved once by the ternaries in start.
	 */
	static Class classConfigurationAdmin;
	static Class classManagedServiceFactory;
	static Class classManagedService;
	static Class classPluggableCommands;
	static Class classFiltersManager;
	public static BundleContext bc;
	static boolean security = false;
	/**
	 * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
	 * callers in start need no handler.
	 */
	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch(ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	ServiceRegistration filtersReg;
	/**
	 * Set in start when the filters factory loads and cleared in stop; useFilters says whether
	 * stop must close and unregister it.
	 */
	static FiltersFactory filters;
	static boolean useFilters = false;
	
	/**
	 * Read in start from mbs.http.session.cookie.ie.disableExpire.
	 */
	static boolean DISABLE_MAX_AGE = false;

}
