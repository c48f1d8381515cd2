/*
 * Maps CMRemoteManager calls onto ConfigurationAdminImpl, naming each configuration by its PID
 * string. Reads return the existing configuration's properties as a CMDictionary, and creation
 * returns the new PID. setCurrentData merges, removes or replaces properties and then calls
 * update. getPidsOfFactory lists a factory's PIDs from static storage while holding the storage
 * lock.
 */
package com.zalnoren.mbs.impl.services.config;

import com.zalnoren.mbs.services.config.cm.CMDictionary;
import com.zalnoren.mbs.services.config.cm.CMRemoteManager;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import org.osgi.service.cm.Configuration;

public class CMRemoteManagerImpl implements CMRemoteManager {

	private ConfigurationAdminImpl configAdmin;
	
	public CMRemoteManagerImpl(ConfigurationAdminImpl configAdmin) {
		this.configAdmin = configAdmin;
	}

	public CMDictionary getCurrentData(String pid) {
		Configuration config = configAdmin.getExistingConfiguration(pid);
		// Null when no configuration exists for the PID.
		return config == null ? null : (CMDictionary) config.getProperties();
	}

	public String getConfiguration(String pid, String location) throws IOException {
		Configuration config = configAdmin.getConfiguration(pid, location);
		// Returns the PID itself as the handle, or null if nothing came back.
		return config != null ? pid : null;
	}

	public String createFactoryConfiguration(String factoryPid, String location) throws IOException {
		 return ((ConfigurationImpl)configAdmin.createFactoryConfiguration(factoryPid, location)).pid;
	 }

	public void setCurrentData(String pid, byte operation, CMDictionary newD) throws IOException {
		Configuration config = configAdmin.getConfiguration(pid, null);                
		Dictionary oldD = config.getProperties();
		switch (operation) {
		// Merges new entries over old ones, e.g. old {a=1,b=2} plus new {b=3,c=4} gives
		// {a=1,b=3,c=4}. The n-th key is paired with the n-th element of the two enumerations.
		case ADD:
			if (newD == null) {
				return;
			}
			if (oldD == null) {
				config.update(newD);
			} else {
				Enumeration enKeys = newD.keys();
				Enumeration enVals = newD.elements();
				while (enKeys.hasMoreElements()) {
					oldD.put(enKeys.nextElement(), enVals.nextElement());
				}
				config.update(oldD);
			}
			break;
		case REMOVE:
			// Only the keys of newD matter; their values are ignored.
			if (oldD == null || newD == null) {
				return;
			}
			Enumeration enKeys = newD.keys();
			while (enKeys.hasMoreElements()) {
				oldD.remove(enKeys.nextElement());
			}
			config.update(oldD);
			break;
		case RESET:
			// Replaces the whole property set with newD.
			config.update(newD);
			break;
		default:
			throw new IllegalArgumentException(NLS.fmt("Incorrect operation type: {0}",Byte.toString(operation)));
		}
	}	


	public String[] getPidsOfFactory(String factoryPid) {
		synchronized (ConfigActivator.storage) {
			Vector v = (Vector) ConfigurationStorage.configsF.get(factoryPid);            
			// Null, not an empty array, when the factory has no configurations.
			if (v == null) {
				return null;
			}
			String pids[] = new String[v.size()];
			for (int i = 0; i < v.size(); i++) {
				pids[i] = ((ConfigurationImpl) v.elementAt(i)).pid;
			}
			return pids;
		}
	}

	public String createFactoryConfiguration(String factoryPid, String location, CMDictionary properties) throws IOException {
		ConfigurationImpl config = (ConfigurationImpl)configAdmin.createFactoryConfiguration(factoryPid, location);
		// Sets the properties right after creation and returns the generated PID.
		config.update(properties);
		return config.pid;
	}

	public void deleteConfiguration(String pid) throws IOException {
		Configuration config = configAdmin.getExistingConfiguration(pid);
		if (config != null) {
			config.delete();
		}
	}
}
