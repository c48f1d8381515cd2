/*
 * Drains the event manager's queue on a worker thread and delivers each item outside the queue
 * lock. An item is either a wrapped ConfigurationEvent, which goes to the re-dispatcher and to
 * each listed ConfigurationListener, or a CMEvent, which may first pass through plugins and then
 * calls back a ManagedService or ManagedServiceFactory. Each callback is bracketed by a timer
 * registration and a matching removal, both keyed by counter. The loop ends, clearing mgr.running,
 * when the manager is stopped, tooLate is set, or the queue is still empty after a wait of up to
 * one second.
 */
package com.zalnoren.mbs.impl.services.config;

import com.zalnoren.mbs.services.config.cm.CMDictionary;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.timer.Timer;

import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;

class CMThread implements Runnable {
	/**
	 * Passed to timer.notifyAfter for every callback; ConfigActivator replaces it only with a
	 * positive value other than 10.
	 */
	public static int TIMEOUT = 10;
	static boolean blacklist = false;
	protected boolean tooLate = false;
	private CMEventManager mgr;
	/**
	 * Incremented under the queue lock on each loop pass and after each listener, and used as the
	 * id for both notifyAfter and removeListener so the right timer entry is removed.
	 */
	int counter = 0;
	int waiting = 0;

	public CMThread(CMEventManager mgr) {
		super();
		this.mgr = mgr;
	}

	public void run() {
		while (true) {
			Object o ;
			// mgr.queue is the lock for the stop flags, the emptiness check and the removal of an
			// item.
			synchronized (mgr.queue) {
				if ((mgr.stopped) || (tooLate)) {
					mgr.running = false;
					return;
				}
				counter++;
				if (mgr.queue.size() == 0) {
					try {
						waiting++;
						mgr.queue.wait(1000);
					} catch (Exception exc) {
					}
					waiting--;
					if ((mgr.stopped) || (tooLate)) {
						mgr.running = false;
						return;
					}
					// An idle worker ends instead of waiting forever, and mgr.running is set false
					// so that it shows no worker is active.
					if (mgr.queue.size() == 0) {
						mgr.running = false;
						return;
					}
				}
				// Only the removal happens under the lock; the callbacks below run without it so
				// producers are not blocked.
				o = mgr.queue.get();
			}
			if (o instanceof CMEventManager.ConfigEventWrapper) {
				postEvent((CMEventManager.ConfigEventWrapper) o);
				continue;
			}
			CMEvent sc = (CMEvent) o;
			Timer timer = mgr.timer;
			try {
				if (timer != null) {
					timer.notifyAfter(mgr, TIMEOUT, counter);
					// Records which service PID is inside a callback while the timer is armed.
					mgr.pidEnteredUpdate = sc.sRef.getProperty(org.osgi.framework.Constants.SERVICE_PID);
				}
				CMDictionary pluginProps = null;
				if (sc.config != null) {
					// event 0 is an update, any other value a deletion
					if (sc.event == 0) {
						if (ConfigurationImpl.pluginCount > 0) {
							// For pid a.b with no factory pid this gives
							// (|(!(cm.target=*))(cm.target=a.b)): plugins with no cm.target, or
							// with that target. Factory configurations match on fPid instead.
							String targ = (sc.config.fPid == null) ? ("(|(!(cm.target=*))(cm.target=" + sc.config.pid + ")" + ")") : ("(|(!(cm.target=*))(cm.target=" + sc.config.fPid + ")" + ")");
							// Plugins are called in three ranking bands: negative ranking first,
							// then unranked or 0..1000, whose result becomes pluginProps, then
							// above 1000 on pluginProps.
							ConfigurationImpl.informPlugins("(&" + targ + "(&(service.cmRanking=*)(!(service.cmRanking>=0))" + "))", sc.props, sc.sRef, true);
							pluginProps = ConfigurationImpl.informPlugins("(&" + targ + "(|(!(service.cmRanking=*))(&(service.cmRanking>=0)(service.cmRanking<=1000)))" + ")", sc.props, sc.sRef, false);
							ConfigurationImpl.informPlugins("(&" + targ + "(&(service.cmRanking=*)(!(service.cmRanking<=1000))" + "))", pluginProps, sc.sRef, true);
							sc.config.loadServiceProperties(pluginProps);
						}
					}
				}
				// Callbacks get the plugin result when plugins ran, otherwise the event's own
				// properties.
				CMDictionary work = (pluginProps == null) ? sc.props : pluginProps;
				ManagedService ms = null;
				ManagedServiceFactory msf = null;
				// A non-null fPid marks a factory configuration, which gets updated or deleted
				// with its own pid; every other event, whatever its type, calls
				// ManagedService.updated.
				if ((sc.config != null) && (sc.config.fPid != null)) {
					msf = (ManagedServiceFactory) mgr.bc.getService(sc.sRef);
					if(msf != null) {
						if (sc.event == 0) {
							msf.updated(sc.config.pid, work);
						} else {
							msf.deleted(sc.config.pid);
						}
					}
				} else {
					ms = (ManagedService) mgr.bc.getService(sc.sRef);
					if(ms != null) {
						ms.updated(work);
					}
				}
			} catch (Throwable exc) {
				// The logged PID is the configuration's pid, or the reference's service.pid if
				// there is no configuration.
				String pid = null;
				if (sc.config != null) {
					pid = sc.config.pid;
				}
				if ((null == pid) && (sc.sRef != null)) {
					pid = (String) sc.sRef.getProperty(org.osgi.framework.Constants.SERVICE_PID);
				}
				ConfigActivator.log.error(NLS.fmt("[CM]Error while calling back ManagedService[Factory]. Configuration's PID is {0}", pid), exc);
			} finally {
				try {
					if (timer != null) {
						timer.removeListener(mgr, counter);
					}
					// The service is released whether or not the callback threw.
					mgr.bc.ungetService(sc.sRef);
				} catch (Exception exc) {
				}
			}
		}
	}

	/**
	 * Sends the event to the re-dispatcher, if one exists, and then to each listener reference in
	 * the wrapper, one at a time.
	 */
	private void postEvent(CMEventManager.ConfigEventWrapper wrp) {
		ConfigurationEvent ce = wrp.ce;
		CMReDispatcher rd = ConfigActivator.cmReDispatcher;
		if (rd != null) {
			rd.configurationEvent(ce);
		}
		Vector<?> v = wrp.theListeners;
		if(v == null || v.size() == 0) {
			return;
		}
		BundleContext bc = mgr.bc;
		ConfigurationListener listener;
		for (int i=0; ; i++) {
			ServiceReference sr;
			// The vector is locked only to read one element, and its size is checked again on each
			// pass, so it may change while delivery is going on.
			synchronized (v) {
				if (v.size() <= i) {
					break;
				}
				sr = (ServiceReference) v.elementAt(i);
			}
			if (sr != null) {
				listener = (ConfigurationListener) bc.getService(sr);
			} else {
				listener = null;
			}
			if (listener != null) {
				Timer timer = mgr.timer;
				if (timer != null) {
					timer.notifyAfter(mgr, TIMEOUT, counter);
					mgr.pidEnteredUpdate = ce.getPid();
					mgr.currentListener = sr;
				}
				try {
					listener.configurationEvent(ce);
				} catch (Throwable exc) {
					ConfigActivator.log.error("[CM] Error while posting event", exc);
				} finally {
					try {
						if (timer != null) {
							timer.removeListener(mgr, counter);
						}
					} catch (Exception exc) {
					}
					// Releases each listener service that was obtained, whether or not its
					// callback threw.
					bc.ungetService(sr);
					synchronized (mgr.queue) {
						if (!tooLate) {
							mgr.currentListener = null;
							counter++;
							continue;
						}
					}
				}
			}
		}
	}
}
