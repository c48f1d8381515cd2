package com.zalnoren.mbs.impl.services.config;

import com.zalnoren.mbs.services.config.cm.CMDictionary;

import org.osgi.framework.ServiceReference;

/**
 * One queued callback for a ManagedService(Factory), run by CMThread.
 */
class CMEvent {

	/**
	 * The configuration the callback is about; props holds what the service is given.
	 */
	ConfigurationImpl config;

	CMDictionary props;

	// 0 update, anything else delete
	byte event;

	/**
	 * The ManagedService or ManagedServiceFactory the callback is sent to.
	 */
	ServiceReference sRef;

	CMEvent(ConfigurationImpl config, CMDictionary props, byte event, ServiceReference sRef) {
		this.config = config;
		this.props = props;
		this.event = event;
		this.sRef = sRef;
	}
}
