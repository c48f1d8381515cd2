/*
 * Starts and stops the configuration admin bundle. It registers itself as a service factory for
 * ConfigurationAdmin, CMRemoteManager and PluggableCommands. Storage and the initial loader are
 * shared through static fields with ConfigurationAdminImpl, ConfigurationImpl and the event
 * manager. They are set up at once when a MetaDataManager service exists; otherwise a service
 * listener sets them up when one registers, and a bundle listener cleans a bundle's data when it
 * is uninstalled. The event re-dispatcher starts once some EventHandler subscribes to
 * ConfigurationEvent topics, either at start or later through a listener.
 */
package com.zalnoren.mbs.impl.services.config;

import com.zalnoren.mbs.services.config.cm.CMRemoteManager;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.cm.ConfigurationAdmin;

public class ConfigActivator implements BundleActivator, ServiceFactory, SynchronousBundleListener {
	/**
	 * Name of the bundle data file checked in start: storage is loaded at once if that file is
	 * missing or not empty.
	 */
	public static final String configMarkFile = "CM";
	public static Log log;
	public static ConfigurationStorage storage;
	public static boolean storageLoaded = false;
	public static InitialConfigurationLoader initialLoader;
	public static Bundle bundle;
	static CMReDispatcher cmReDispatcher;
	public static CMEventManager eventMgr;
	static ServiceRegistration cmReg;
	static ServiceReference cmRef;
	static Long sid;
	static final String OC = ConfigurationAdmin.class.getName();
	private ServiceRegistration cmRemoteReg;
	private CMRemoteManagerImpl cmRemoteManager;
	static MetaDataManagerListener mdManListener;
	private static BundleListener bl;
	private ServiceRegistration cmPlReg;
	private static ConfigPluggableCommands cmCommands;
	static boolean DELETE_CONFIGURATIONS_ON_UNINSTALL = false;
	static boolean DISABLE_METATYPE = false;
	public static final boolean LOG_DEBUG=false;
	static boolean storeDBinDataRootDir;
	static boolean flushDB = false;

	public void start(BundleContext bc) throws Exception {
		log = new Log(bc, false);
		log.setPrintOnConsole(PropertyUtils.getBoolean(bc, "mbs.config.console"));
		DELETE_CONFIGURATIONS_ON_UNINSTALL = PropertyUtils.getBoolean(bc, "mbs.config.deleteConfigsOnUninstall");
		DISABLE_METATYPE = PropertyUtils.getBoolean(bc, "mbs.config.disableMetatype");
		ConfigurationAdminImpl.bc = bc;
		ConfigurationImpl.pluginCount = 0;
		// initialLoader and storage may still be null here; initStorage and initInitialLoader set
		// them on eventMgr later.
		eventMgr = new CMEventManager(bc, initialLoader, storage);
		cmReg = bc.registerService(OC, this, null);
		cmRef = cmReg.getReference();
		sid = (Long)cmRef.getProperty(org.osgi.framework.Constants.SERVICE_ID);
		try {
			int timeout = PropertyUtils.getInteger(bc, "mbs.config.updateTimeout", 10);
			// A value of 0, -5 or 10 leaves CMThread.TIMEOUT as it is; for example, 30 sets it to
			// 30.
			if((timeout != 10) && (timeout > 0)) {
				CMThread.TIMEOUT = timeout;
			}
			CMThread.blacklist = PropertyUtils.getBoolean(bc, "mbs.events.blacklist");
			boolean mtExists = (DISABLE_METATYPE) ? false : checkMetaDataManagerExists();
			File f = bc.getDataFile(ConfigActivator.configMarkFile);
			// Example: no MetaDataManager and an existing empty CM file skips loading here;
			// getService or initInitialLoader loads storage later.
			if ((mtExists) || (!f.exists()) || (f.length() > 0)) {
				initStorage();
			}
			if (mtExists) {
				initInitialLoader();
			} else {
				// Until the metatype service appears, uninstall events go to bundleChanged;
				// initInitialLoader removes this listener and the service listener.
				bl = this;
				bc.addBundleListener(bl);
				mdManListener = new MetaDataManagerListener();
				bc.addServiceListener(mdManListener, "(objectclass=org.mbs.services.metatype.MetaDataManager)");
			}
			eventMgr.init();
			cmRemoteReg = bc.registerService(CMRemoteManager.class.getName(), this, null);
			Hashtable<String,String> prop = new Hashtable<String,String>(3, 1);
			prop.put("group", "config");
			prop.put("description", "Config Admin commands");
			cmPlReg = bc.registerService(PluggableCommands.class.getName(), this, prop);
			if (checkEventHandlers()) {
				initReDispatcher();
			} else {
				bc.addServiceListener(new EventHandlerListener(), "(objectclass=org.osgi.service.event.EventHandler)");
			}
		} catch (Throwable t) {
			String exMsg = "[CM] Error while trying to start ConfigActivator!";
			log.error(exMsg, t);
			if(eventMgr != null) {
				eventMgr.stopIt();
				eventMgr = null;
			}
			if(initialLoader != null) {
				initialLoader.close();
				initialLoader = null;
			}
			if(storage != null) {
				storage.close();
				storage = null;
			}
			log.close();
			throw new BundleException(exMsg, t);
		}
	}

	public void stop(BundleContext context) throws BundleException {
		try {
			if (
					(!DISABLE_METATYPE)
					&&
					(initialLoader != null)
			) {
				// Saves the loader's framework state before the registrations and the event
				// manager are torn down.
				initialLoader.storeFwState();
			}
			// stop CM re-dispatcher
			if (cmReDispatcher != null) {
				cmReDispatcher.stop();
				cmReDispatcher = null;
			}
			MetaDataManagerListener mdml = mdManListener;
			if (mdml != null) {
				context.removeServiceListener(mdml);
			}
			cmReg.unregister();
			cmReg = null;
			cmPlReg.unregister();
			cmCommands = null;
			cmRemoteReg.unregister();
			cmRemoteManager = null;
			eventMgr.stopIt();
			eventMgr = null;
			if (
					(!DISABLE_METATYPE)
					&&
					(initialLoader != null)
			) {
				initialLoader.close();
			}
			initialLoader = null;
			if (storage != null) {
				storage.close();
				storage = null;
			}
			ConfigurationImpl.storage = null;
			bundle = null;
			bl = null;
		} catch (Exception exc) {
			String exMsg = "[CM] Error while trying to stop ConfigActivator!";
			log.error(exMsg, exc);
			throw new BundleException(exMsg, exc);
		} finally {
			// The log is closed whether stop succeeds or fails.
			log.close();
		}
	}

	/**
	 * Synchronized and returns early once a re-dispatcher exists, so the start path and the
	 * listener path create at most one.
	 */
	synchronized void initReDispatcher() {
		if (cmReDispatcher != null) {
			return;
		}
		try {
			cmReDispatcher = new CMReDispatcher();
			cmReDispatcher.start(ConfigurationAdminImpl.bc);
		} catch (Exception exc) {
			log.error("Error while starting the event redispatcher", exc);
		}
	}

	/**
	 * Returns true as soon as one EventHandler's event.topics, given as a String or a String[],
	 * matches a ConfigurationEvent topic. An error on one reference is logged and the next one is
	 * checked.
	 */
	boolean checkEventHandlers() {
		ServiceReference[] srs;
		try {
			srs = ConfigurationAdminImpl.bc.getServiceReferences("org.osgi.service.event.EventHandler", null);
		} catch (InvalidSyntaxException ise) {
			return false;
		}
		if ((srs != null) && (srs.length > 0)) {
			for (int i=0; i<srs.length; i++) {
				try {
					Object o = srs[i].getProperty("event.topics");
					if (o instanceof String) {
						o = new String[] {(String) o};
					}
					if ((o != null) && (o instanceof String[])) {
						String[] tps = (String[]) o;
						for (int j=0; j<tps.length; j++) {
							if (matchTopic(tps[j])) {
								return true;
							}
						}
					}
				} catch (Throwable t) {
					log.error("Error while checking topics", t);
				}
				
			}
		}
		return false;
	}

	private boolean matchTopic(String tp) {
		int start = tp.indexOf('*');
		if ((start == 0) && (tp.length() == 1)) {
			return true;
		}
		if (start > 0) {
			if ("org/osgi/service/cm/ConfigurationEvent/".startsWith(tp.substring(0, start))) {
				return true;
			}
		} else {
			if (tp.startsWith("org/osgi/service/cm/ConfigurationEvent/")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the storage at most once and shares it with the other classes. If load fails,
	 * storageLoaded stays false, so a later call tries again.
	 */
	static synchronized void initStorage() {
		if ((storage != null) && (storageLoaded)) {
			return;
		}
		if (storage == null) {
			storage = new ConfigurationStorage(ConfigurationAdminImpl.bc);
			ConfigurationAdminImpl.storage = storage;
			ConfigurationImpl.storage = storage;
			if (eventMgr != null) {
				eventMgr.storage = storage;
			}
		}
		if (!storageLoaded) { 
			try {
				storage.load();
				storageLoaded = true;
			} catch (Exception exc) {
				log.error("Error while loading config storage", exc);
			}
		}
	}

	/**
	 * Runs at most once. It detaches both deferral listeners, makes sure storage is loaded, builds
	 * the loader, and passes it to the event manager so it can process the installed bundles.
	 */
	static synchronized void initInitialLoader() {
		if (initialLoader != null) {
			return;
		}
		if (bl != null) {
			ConfigurationAdminImpl.bc.removeBundleListener(bl);
			bl = null;
		}
		if (mdManListener != null) {
			ConfigurationAdminImpl.bc.removeServiceListener(mdManListener);
			mdManListener = null;
		}
		initStorage();
		ConfigurationAdminImpl cai = new ConfigurationAdminImpl(null);
		if (cmCommands != null) {
			cmCommands.configAdmin = cai;
		}
		// The loader is built even with metatype disabled; only its init is skipped.
		initialLoader = new InitialConfigurationLoader(ConfigurationAdminImpl.bc, storage, cai);
		if (!DISABLE_METATYPE) {
			initialLoader.init();
		}
		if (eventMgr != null) {
			eventMgr.initialLoader = initialLoader;
			eventMgr.initiallyProcessBundles();
		}
	}

	private boolean checkMetaDataManagerExists() {
		String mmClass = "org.mbs.services.metatype.MetaDataManager";
		ServiceReference mmRef = ConfigurationAdminImpl.bc.getServiceReference(mmClass);
		return (mmRef != null);
	}

	/**
	 * Uses the registration to tell which service is asked for. Each bundle asking for
	 * ConfigurationAdmin gets a new instance bound to its location, while the remote manager and
	 * the commands are single instances created lazily. A registration field that is still null
	 * takes the request and, for ConfigurationAdmin, stores sr.
	 */
	public Object getService(Bundle bundle, ServiceRegistration sr) {
		if ((sr == cmReg) || (cmReg == null)) {
			if (storage == null) {
				initStorage();
			}
			cmReg = sr;
			return new ConfigurationAdminImpl(bundle.getLocation());
		}
		if ((sr == cmRemoteReg) || (cmRemoteReg == null)) {
			if (cmRemoteManager == null) {
				if (storage == null) {
					initStorage();
				}
				cmRemoteManager = new CMRemoteManagerImpl(new ConfigurationAdminImpl(null));
			}
			return cmRemoteManager;
		}
		if ((sr == cmPlReg) || (cmPlReg == null)) {
			if (cmCommands == null) {
				cmCommands = new ConfigPluggableCommands(initialLoader, new ConfigurationAdminImpl(null));
			}
			return cmCommands;
		}
		return null;
	}

	/**
	 * Nothing is released; instances are dropped in stop.
	 */
	public void ungetService(Bundle bundle, ServiceRegistration sr, Object service) {
	}

	public void bundleChanged(BundleEvent be) {
		if (be.getType() != BundleEvent.UNINSTALLED) {
			return;
		}
		ConfigurationStorage s = storage;
		if (s == null) {
			return;
		}
		try {
			// Storage is initialized under its own lock before the uninstalled bundle's location
			// is cleaned.
			synchronized(s) {
				if (!s.inited) {
					s.init();
				}
			}
			s.utils.cleanBundleData(be.getBundle().getLocation());
		} catch (Exception exc) {
			log.error("Exception while checking bundle PIDs", exc);
		}
	}

	/**
	 * Checks again on each new EventHandler and removes itself once one matches.
	 */
	class EventHandlerListener implements ServiceListener {
		public void serviceChanged(ServiceEvent se) {
			if (se.getType() != ServiceEvent.REGISTERED) {
				return;
			}
			if (checkEventHandlers()) {
				ConfigurationAdminImpl.bc.removeServiceListener(this);
				initReDispatcher();
			}
		}
	}

	class MetaDataManagerListener implements ServiceListener {
		public void serviceChanged(ServiceEvent se) {
			if (se.getType() != ServiceEvent.REGISTERED) {
				return;
			}
			// initInitialLoader also removes this listener, so it acts only once.
			ConfigActivator.initInitialLoader();
		}
	}
}
