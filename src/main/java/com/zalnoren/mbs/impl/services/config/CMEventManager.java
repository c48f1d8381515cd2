/*
 * Routes configuration work for managed services. Trackers on ManagedService and
 * ManagedServiceFactory send services to processService, which either calls a matching
 * configuration back at once or queues a CMEvent. ConfigurationEvents are also queued, each paired
 * with a snapshot of the listener list. A CMThread on the thread pool drains the queue, and the
 * timer callback starts a replacement thread when the current one stays on one PID too long. The
 * listener Vector is copy-on-write under listenersLock. The constructor needs a ThreadPoolManager,
 * and init must run before stopIt.
 */
package com.zalnoren.mbs.impl.services.config;

import com.zalnoren.mbs.framework.event.Queue;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.util.Collection;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.osgi.service.cm.ConfigurationPlugin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.util.tracker.ServiceTracker;

public class CMEventManager implements ServiceListener, TimerListener {

	protected BundleContext bc;
	protected ConfigurationStorage storage;
	protected Queue queue;
	protected Timer timer;
	/**
	 * Read here only for the timeout log message in timer.
	 */
	protected Object pidEnteredUpdate;
	private ServiceReference timerRef;
	private ServiceTracker manServiceTracker;
	private ServiceTracker manFactoryTracker;
	ThreadPoolManager threadPool;
	private ServiceReference threadRef;
	InitialConfigurationLoader initialLoader;
	
	private CMThread cmThread;
	
	/**
	 * True while a CMThread has been handed to the pool to drain the queue; timer clears it so
	 * that addEvent starts a replacement.
	 */
	protected boolean running = false;
	
	/**
	 * Set by stopIt.
	 */
	protected boolean stopped = false;

	// Copy on write list of ConfigurationListener references
	Vector listeners;
	/**
	 * The ServiceReference of the listener being called when the timer fires; it is dropped from the list if
	 * CMThread.blacklist is set.
	 */
	Object currentListener;

	/**
	 * Guards replacement of listeners. Readers take the current Vector reference without this
	 * lock, so writers always install a clone and never change a Vector that may already be
	 * shared.
	 */
	Object listenersLock = new Object();

	/**
	 * Fails with a RuntimeException when no ThreadPoolManager is registered. A missing Timer only
	 * leaves timer null until serviceChanged picks one up.
	 */
	public CMEventManager(BundleContext bc, InitialConfigurationLoader initialLoader, ConfigurationStorage storage) {
		this.bc = bc;
		this.initialLoader = initialLoader;
		this.storage = storage;
		queue = new Queue(10);

		threadRef = bc.getServiceReference(ThreadPoolManager.class.getName());
		if (threadRef != null) {
			threadPool = (ThreadPoolManager) bc.getService(threadRef);
		}
		if (threadPool == null) {
			throw new RuntimeException("Threadpool is missing, can not start!"); //$NON-NLS-1$
		}

		timerRef = bc.getServiceReference(Timer.class.getName());
		if (timerRef != null) {
			timer = (Timer) bc.getService(timerRef);
		}
	}

	/**
	 * Start tracking managed services and listening for service changes.
	 */
	public void init() {
		try {
			// Each customizer gets this manager.
			manServiceTracker = new ServiceTracker(bc, ManagedService.class.getName(), new ManagedCustomizer(this));
			manFactoryTracker = new ServiceTracker(bc, ManagedServiceFactory.class.getName(), new ManagedFactoryCustomizer(this));
			manServiceTracker.open();
			manFactoryTracker.open();

			// The filter ORs the four object classes that serviceChanged has branches for.
			bc.addServiceListener(this, "(|(objectClass=" + ConfigurationPlugin.class.getName() + ")(objectClass=" + ThreadPoolManager.class.getName()
					+ ")(objectClass=" + Timer.class.getName() + ")(objectClass=" + ConfigurationListener.class.getName() + "))");

			// get the count of the ConfigurationPlugin services
			ServiceReference[] refs = bc.getServiceReferences(ConfigurationPlugin.class.getName(), null);
			// Seeds the static plugin count; serviceChanged then raises or lowers it as plugins
			// come and go.
			ConfigurationImpl.pluginCount = refs == null ? 0 : refs.length;

			// get the list of existing Configuration Listeners.
			ServiceReference[] refs2 = bc.getServiceReferences(ConfigurationListener.class.getName(), null);
			if (refs2 != null) {
				synchronized (listenersLock) {
					if (listeners == null) {
						listeners = new Vector(10);
					} else {
						// Cloning leaves any Vector already captured by a ConfigEventWrapper
						// untouched.
						listeners = (Vector) listeners.clone();
					}
					for (int i = 0; i < refs2.length; i++) {
						// The service listener is already registered above, so serviceChanged may
						// have added this reference first; the check keeps it from appearing
						// twice.
						if (!listeners.contains(refs2[i])) {
							listeners.addElement(refs2[i]);
						}
					}
				}
			}
		} catch (InvalidSyntaxException e) {
			// ignored
		}
	}
	
	public void initiallyProcessBundles() {		
		// Runs only when a loader was given and storage has finished loading.
		if (initialLoader != null && ConfigActivator.storageLoaded) {
			initialLoader.processInstalledBundles(true);
		}
	}

	
	/**
	 * Add a CMEvent or a ConfigurationEvent to the queue.
	 */
	public void addEvent(Object event, boolean callRegAgain) {
		synchronized (queue) {
			if (event != null) {
				if (event instanceof ConfigurationEvent) { // gets wrapped.
					// Captures the listener Vector current at this moment, so listeners that
					// register later do not get this event.
					event = new ConfigEventWrapper((ConfigurationEvent) event, listeners);
				}
				queue.put(event);
			}
			// A null event is allowed: timer passes one just to start a new CMThread when events
			// are still queued.
			if (!running) {
				if (queue.size() > 0) {
					running = true;
					cmThread = new CMThread(this);
					threadPool.execute(cmThread, "CM Event Thread"); //$NON-NLS-1$
				}
			} else {
				// Wakes a running thread only if it is blocked waiting on the queue.
				if (cmThread.waiting > 0) {
					queue.notifyAll();
				}
			}
		}
	}
	
	/**
	 * When a Managed(Factory)Service blocks the active cmThread we need
	 * to run another one.
	 */
	public void timer(int counter) {
		synchronized (queue) {
			// Acts only if the CMThread's counter still equals the value this timer was armed
			// with, i.e. the thread has not moved on since.
			if (cmThread.counter == counter) {
				ConfigActivator.log.error(NLS.fmt("[CM] CM Event Thread could not update PID {0} for the preset time. Another thread will be run to process events.", pidEnteredUpdate), null); //$NON-NLS-1$
				
				// Marks the stuck thread. Clearing running lets the null addEvent start a new
				// CMThread, which replaces cmThread, if events remain.
				cmThread.tooLate = true;
				running = false;
				addEvent(null, false);
				// With blacklisting on, the listener being called is dropped from a fresh copy of
				// the list, so later events skip it.
				if (currentListener != null && listeners != null && CMThread.blacklist) {
					synchronized (listenersLock) {
						listeners = (Vector) listeners.clone();
						listeners.removeElement(currentListener);
					}
				}
			}
		}
	}

	/**
	 * The trackers are created in init, so init must have run first.
	 */
	public void stopIt() {
		stopped = true;
		bc.removeServiceListener(this);
		manServiceTracker.close();
		manFactoryTracker.close();
	}

	/**
	 * Handle ThreadPoolManager, ConfigurationPlugin (only count),
	 * Timer and ConfigurationListener services appearance and
	 * removal.
	 */
	public void serviceChanged(ServiceEvent event) {
		// Property changes are ignored; only arrival and departure matter here.
		if (event.getType() == ServiceEvent.MODIFIED) {
			return;
		}
		ServiceReference sReference = event.getServiceReference();
		String[] objClass = (String[]) sReference.getProperty(Constants.OBJECTCLASS);
		// A service registered under several object classes is handled once for each matching
		// class.
		for (int i = 0; i < objClass.length; i++) {
			if (objClass[i].equals(ThreadPoolManager.class.getName())) {
				if (event.getType() == ServiceEvent.REGISTERED) {
					// Only the first pool is kept; later ones are ignored while it stays
					// registered.
					if (threadRef == null) {
						threadRef = event.getServiceReference();
						threadPool = (ThreadPoolManager) bc.getService(threadRef);
					}
				} else {
					// Any event other than REGISTERED reaches here. The pool is released only if
					// it is the one in use.
					if (sReference.equals(threadRef)) {
						bc.ungetService(threadRef);
						threadRef = null;
						threadPool = null;
					}
				}
			} else if (objClass[i].equals(Timer.class.getName())) {
				if (event.getType() == ServiceEvent.REGISTERED) {
					if (timerRef == null) {
						timerRef = event.getServiceReference();
						timer = (Timer) bc.getService(timerRef);
					}
				} else if (event.getType() == ServiceEvent.UNREGISTERING) { // other event types are ignored
					if (sReference.equals(timerRef)) {
						bc.ungetService(timerRef);
						timerRef = null;
						timer = null;
					}
				}
			} else if (objClass[i].equals(ConfigurationPlugin.class.getName())) {
				// Any event other than REGISTERED lowers the count.
				if (event.getType() == ServiceEvent.REGISTERED) {
					++ConfigurationImpl.pluginCount;
				} else {
					--ConfigurationImpl.pluginCount;
				}
			} else if (objClass[i].equals(ConfigurationListener.class.getName())) {
				ConfigActivator.log.debug(NLS.fmt("[CM] Tracking Configuration Listener: sref={0}", sReference), null); //$NON-NLS-1$
				switch (event.getType()) {
				case ServiceEvent.REGISTERED:
                    synchronized (listenersLock) {
                    	if (listeners == null) {
                    		listeners = new Vector(10);
                    	} else {
                    		// Copy-on-write: queued wrappers keep the old Vector.
                    		listeners = (Vector) listeners.clone();
                    	}
                    	if (!listeners.contains(sReference)) {
                    		listeners.addElement(sReference);
                    	}
                    }
					break;
				case ServiceEvent.UNREGISTERING:
                    synchronized (listenersLock) {
                    	if (listeners != null) {
                    		listeners = (Vector) listeners.clone();
                    		listeners.removeElement(sReference);
                    	}
                    }
                    break;
				}
			}
		}
	}

	/**
     * Checks whether the bundle location matches the configuration; a new
     * configuration gets bound to the given location.
     */
    public static boolean checkLocation(ConfigurationImpl cImpl, String loc, boolean getIt, DB connection, boolean sendNotifs) {
        // A deleted configuration never matches. An unbound one is implicitly bound to loc and
        // accepted. A bound one must match exactly, e.g. configuration "file:a.jar" with bundle
        // "file:b.jar" logs an error and returns false.
        if (cImpl.state == ConfigurationImpl.DELETED) {
            return false;
        } else if (cImpl.state == ConfigurationImpl.NO_BIND) {
            cImpl.state = ConfigurationImpl.IMPLICIT_BIND;
            cImpl.setLocation(loc, true, getIt, connection, sendNotifs);
            return true;
        } else {
            if (loc.equals(cImpl.location)) {
                return true;
            }
			ConfigActivator.log.error(NLS.fmt("[CM] Managed Service's Bundle Location of does not match that of Configuration with PID {0}: Bundle location is {1}, configuration location is {2}", cImpl.pid, loc, cImpl.location), null); //$NON-NLS-1$
        }
        return false;
    }
    
    /** 
   	 * Method processService: queries the configs hashtable to find a matching configuration.
     */
    final void processService(ServiceReference sReference, boolean service, int eventType) {
    	Bundle bundle = sReference.getBundle();
    	// A reference whose service has been unregistered returns no bundle.
    	if (bundle == null) {
    		return;
    	}
    	// service.pid may be a String, a String[] or a Collection; each String PID in it is
    	// processed, and any other value type is ignored.
    	Object sp = sReference.getProperty(Constants.SERVICE_PID);
		if (sp instanceof String) {
			processService((String) sp, sReference, bundle, service, eventType);
		} else if (sp instanceof String[]) {
	    	String[] pids = (String[]) sp;
	    	for (int i = 0; i < pids.length; i++) {
				if (pids[i] != null) {
					processService(pids[i], sReference, bundle, service, eventType);
				}
			}
		} else if (sp instanceof Collection) {
        	for (Object o : (Collection) sp) {
        		if (o instanceof String) {
        			processService((String) o, sReference, bundle, service, eventType);
        		}
        	}
        }
    }
    
    private final void processService(String pid, ServiceReference sReference, Bundle bundle, boolean service, int eventType) {			
    	if (pid == null) {
    		return;
    	}
    	// service false means a factory: every configuration stored under the factory PID is
    	// checked.
    	if (!service) {
    		if (storage == null) {
    			return;
    		}
			ConfigurationImpl cImpl;
			synchronized (storage) {
				Vector v = (Vector) ConfigurationStorage.configsF.get(pid);
				if (v == null) {
					return;
				}
				for (int j = 0; j < v.size(); j++) {
					cImpl = (ConfigurationImpl) v.elementAt(j);
					// On registration, each configuration whose location checks out calls the
					// service back. On any other event, its cached properties are cleared.
					if (eventType == ServiceEvent.REGISTERED) {
						if (checkLocation(cImpl, bundle.getLocation(), true, null, true)) {
							try {
								cImpl.callBackManagedService(sReference, null, false);
							} catch (IOException e) {
								ConfigActivator.log.error(NLS.fmt("[CM] Error while storing properties of configuration with PID: {0}", cImpl.pid), e); //$NON-NLS-1$
							}
						}
					} else {
						cImpl.props = null;
					}
				}
			}
    	} else {
    		if (storage == null) { // use the queue
    			// With no storage, the work is left to the CMThread through the queue.
    			addEvent(new CMEvent(null, null, (byte) 0, sReference), false);
    		} else {
    			ConfigurationImpl cImpl = (ConfigurationImpl) ConfigurationStorage.configs.get(pid);
    			if (eventType == ServiceEvent.REGISTERED) {
    				if (cImpl != null && checkLocation(cImpl, bundle.getLocation(), true, null, true)) {
    					try {
    						cImpl.callBackManagedService(sReference, null, false);
    					} catch (IOException e) {
    						ConfigActivator.log.error(NLS.fmt("[CM] Error while storing properties of configuration with PID: {0}", cImpl.pid), e); //$NON-NLS-1$
    					}
    				} else if (cImpl == null) {
						// No stored configuration: a CMEvent is queued for the thread. A location
						// mismatch does nothing.
						addEvent(new CMEvent(null, null, (byte) 0, sReference), false);
    				}
    			} else {
    				if (cImpl != null) {
    					synchronized (storage) {
    						cImpl.props = null;
    					}
    				}
    			}
    		}
    	}
	}

	/**
	 * Pairs a ConfigurationEvent with the listener Vector snapshot taken when it was queued.
	 */
	static class ConfigEventWrapper {
		ConfigurationEvent ce;
		Vector theListeners;

		public ConfigEventWrapper(ConfigurationEvent ce, Vector theListeners) {
			this.ce = ce;
			this.theListeners = theListeners;
		}
	}

}
