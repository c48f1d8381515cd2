/*
 * Republishes ConfigurationAdmin CM_UPDATED and CM_DELETED events through EventAdmin on the topic
 * org/osgi/service/cm/ConfigurationEvent/<type>. start opens a tracker on EventAdmin, and stop
 * closes it and clears the context. configurationEvent posts only when hasServiceReferences finds
 * an EventHandler whose bundle may subscribe to the topic and whose event.topics matches it
 * through matchTopic. The event carries the PID, the factory PID if there is one, and the
 * configuration admin's service reference, id and object classes taken from ConfigActivator.
 */
package com.zalnoren.mbs.impl.services.config;

import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.util.ref.Log;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.osgi.service.event.TopicPermission;
import org.osgi.util.tracker.ServiceTracker;

public class CMReDispatcher {

	static final String BUNDLE = "bundle";
	static final String BUNDLE_ID = "bundle.id";		
	static final String BUNDLE_SYMBOLICNAME = "bundle.symbolicName";	
	static final String EVENT = "event";	
	static final String EXCEPTION = "exception";
	static final String EXCEPTION_CLASS = "exception.class";
	static final String EXCEPTION_MESSAGE = "exception.message";
	static final String SERVICE = "service";
	static final char TOPIC_SEPARATOR = '/';

	static final String CM_HEADER = "org/osgi/service/cm/ConfigurationEvent";
	static final String CM_UPDATED = "CM_UPDATED";
	static final String CM_DELETED = "CM_DELETED";		
	static final String CM_FACTORY_PID = "cm.factoryPid";
	static final String CM_PID = "cm.pid";

	
	BundleContext bc;
	
	Log log;
	
	ServiceTracker eventAdminTracker;
	
	public void start(BundleContext bc) throws Exception{
		this.bc = bc;
		
		log = ConfigActivator.log;
		
		eventAdminTracker = new ServiceTracker(bc, EventAdmin.class.getName(), null);
		eventAdminTracker.open();
		
	}
	
	public void stop() throws Exception{
		if (eventAdminTracker != null) {
			eventAdminTracker.close();
			eventAdminTracker = null;
		}
		bc = null;
	}
	
	void addBundleProps(Hashtable props, Bundle bundle) {
		props.put(BUNDLE, bundle);
		// The bundle id is boxed as a Long.
		props.put(BUNDLE_ID, new Long(bundle.getBundleId()));
		String s = bundle.getSymbolicName();
		if (s != null) {
			props.put(BUNDLE_SYMBOLICNAME, s);
		}
	}
	
	void addExceptionProps(Hashtable props, Throwable ex) {
		props.put(EXCEPTION, ex);
		props.put(EXCEPTION_CLASS, ex.getClass().getName());
		// Hashtable rejects null values, so a missing message is left out.
		if (ex.getMessage() != null) {
			props.put(EXCEPTION_MESSAGE, ex.getMessage());
		}
	}
	
	public void configurationEvent(ConfigurationEvent ce) {
		// Local copy, so a concurrent stop that nulls the field cannot take effect between the
		// check and the use.
		ServiceTracker eaT = eventAdminTracker;
		final EventAdmin ea = eaT == null ? null : (EventAdmin) eaT.getService();
        if (ea != null) {
			String topicEnd;
        	switch (ce.getType()) {
				case ConfigurationEvent.CM_UPDATED :
	        		topicEnd = CM_UPDATED;
	                break;
				case ConfigurationEvent.CM_DELETED :
		        	topicEnd = CM_DELETED;
	                break;
				// Other event types are not republished.
				default :
					return;
			}
        	
        	final String topicS = CM_HEADER + TOPIC_SEPARATOR + topicEnd;
        	// Skips building and posting an event that no permitted handler would receive.
        	if (!hasServiceReferences(topicS)) {
        		return;
        	}
        	EventProperties props = new EventProperties(7, 1.0f);
        	props.put(CM_PID, ce.getPid());
			if (ce.getFactoryPid() != null) {
				props.put(CM_FACTORY_PID, ce.getFactoryPid());
			}
			props.put(SERVICE, ConfigActivator.cmRef);
			props.put(Constants.SERVICE_ID, ConfigActivator.sid);
			props.put(Constants.OBJECTCLASS, ConfigActivator.OC);
			
			final Event eaEvent = new Event(topicS, props);
			// Posts with this code's own permissions rather than those of the caller.
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					ea.postEvent(eaEvent);
					return null;
				}
			});
        }
	}

	protected boolean hasServiceReferences(String topicS){
		BundleContext bc = this.bc;
		// After stop the context is null, so nothing is reported as subscribed.
		if (bc == null) {
			return false;
		}
		ServiceReference[] refs;
        try {
        	refs = bc.getServiceReferences(EventHandler.class.getName(), null);
        } catch (InvalidSyntaxException e) {
        	return false;
        }
        if (refs == null || refs.length <= 0) {
        	return false;
        }
        
        TopicPermission permission = new TopicPermission(topicS, "subscribe");

        for (int i = 0; i < refs.length; i++) {
        	try {
        		ServiceReference sref = refs[i];
        		Bundle bundle = sref.getBundle();
        		// Handlers from missing or uninstalled bundles, or bundles without subscribe
        		// permission on the topic, are skipped.
        		if (bundle == null || bundle.getState() == Bundle.UNINSTALLED) {
        			continue;
        		}
        		if (!bundle.hasPermission(permission)) {
        			continue;
        		}
        		
               	Object o = sref.getProperty("event.topics");
            	if (o instanceof String) {
                    if (matchTopic((String) o, topicS)) {
                    	return true;
                    }
                } else if (o instanceof String[]) {
                    String[] topics = (String[]) o;
                    for (int j = 0; j < topics.length; j++) {
                        if (matchTopic(topics[j], topicS)) {
                        	return true;
                        }
                    }
                }
        		
        	} catch (Throwable t) {
        		// An error on one handler is logged and the loop continues with the next.
        		log.error("Error while checking bundle permissions",t);
        	}
        }
        return false;
	}
		
	protected boolean matchTopic(String fromSref, String fromEvent) {
		if (fromSref.startsWith("*") || fromSref.equals(fromEvent)) {
			return true;
		}
        int sref = fromSref.indexOf(TOPIC_SEPARATOR);
        int event = fromEvent.indexOf(TOPIC_SEPARATOR);
        if (sref > 0 && event > 0) {
            // A separator at the first or last position stops recursion, and the topics only match
            // if they were equal.
            if (sref != fromSref.length() - 1 && event != fromEvent.length() - 1) {
                if (fromSref.substring(0, sref).equals(fromEvent.substring(0, event))) {
                    return matchTopic(fromSref.substring(sref + 1), fromEvent.substring(event + 1));
                }
            }
        }
        return false;
	}

}
