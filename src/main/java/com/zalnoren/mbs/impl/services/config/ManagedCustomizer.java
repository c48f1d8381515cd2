package com.zalnoren.mbs.impl.services.config;

import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Forwards tracked Managed services to the CM event manager.
 */
class ManagedCustomizer implements ServiceTrackerCustomizer {

	private CMEventManager manager;

	/**
	 * @param manager the CM event manager
	 */
	public ManagedCustomizer(CMEventManager manager) {
		this.manager = manager;
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	public Object addingService(ServiceReference sref) {
		try {
			manager.processService(sref, true, ServiceEvent.REGISTERED);
		} catch (Exception ee) {
		}
		// Returns the reference itself as the tracked object; errors from the event manager are
		// swallowed so tracking continues.
		return sref;
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void modifiedService(ServiceReference sref, Object service) {
		// void
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void removedService(ServiceReference sref, Object service) {
		try {
			// The true flag selects plain Managed services in the event manager.
			manager.processService(sref, true, ServiceEvent.UNREGISTERING);
		} catch (Exception ee) {
		}
	}

}
