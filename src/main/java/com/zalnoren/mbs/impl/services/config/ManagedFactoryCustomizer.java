package com.zalnoren.mbs.impl.services.config;

import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Forwards tracked Managed Service Factories to the CM event manager.
 */
class ManagedFactoryCustomizer implements ServiceTrackerCustomizer {

	private CMEventManager manager;

	/**
	 * @param manager the CM event manager
	 */
	public ManagedFactoryCustomizer(CMEventManager manager) {
		this.manager = manager;
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	public Object addingService(ServiceReference sref) {
		try {
			// The false flag selects Managed Service Factories; errors are swallowed so tracking
			// continues.
			manager.processService(sref, false, ServiceEvent.REGISTERED);
		} catch (Exception ee) {
		}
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
			// Removal is forwarded as UNREGISTERING with the same factory flag as adding.
			manager.processService(sref, false, ServiceEvent.UNREGISTERING);
		} catch (Exception ee) {
		}
	}

}
