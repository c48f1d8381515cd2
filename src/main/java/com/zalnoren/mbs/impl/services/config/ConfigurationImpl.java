/*
 * Represents one Configuration Admin configuration: it holds the PID, factory PID, bound bundle
 * location, binding state and a lazily loaded property dictionary, and persists changes through
 * the shared static ConfigurationStorage and its DB. Most public Configuration methods reject a
 * DELETED configuration, then delegate to package-level workers. These workers lock on the storage
 * object, initialize storage on first use, write through storage.utils and queue CMEvent callbacks
 * for matching managed services on ConfigActivator.eventMgr. They save the DB when
 * ConfigActivator.flushDB is set. Static helpers run ConfigurationPlugin services over a copy of
 * the properties and check that updated properties hold only accepted value types.
 */
package com.zalnoren.mbs.impl.services.config;

import com.zalnoren.mbs.services.config.cm.CMDictionary;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationPlugin;

public class ConfigurationImpl implements Configuration {
	
	/**
	 * fPid is what getFactoryPid returns and may be null; pid alone drives equals and hashCode.
	 */
	String fPid, pid;
	
	String location; 
	
	// The service reference of the ManagedService
	// to which the configuration is bound  
	ServiceReference associatedRef = null;
	
	/**
	 * Cache of the stored properties; null until readProperties loads it, and reset to null by
	 * delete0.
	 */
	CMDictionary props;
	
	static final int EXPLICIT_BIND = 0;

	static final int IMPLICIT_BIND = 1;

	static final int DELETED = 2;
	
	static final int NO_BIND = 4;
	
	/**
	 * delete0 and setBundleLocation0 change state under the storage lock, while the public getters
	 * read it without locking.
	 */
	int state = EXPLICIT_BIND;
	
	boolean createdByCM = false;
	
	String version = null;

	static int pluginCount = 0;
	
	/**
	 * Shared by every instance and used as the lock object, so it must be assigned before any
	 * locking method runs; synchronizing on null throws NullPointerException.
	 */
	static ConfigurationStorage storage;

	/**
	 * setVersion stores this marker in place of a null version, so version becomes non-null and
	 * later setVersion calls return early.
	 */
	static final String NULL_VER = "NULL_VERSION";
	
	ConfigurationImpl(String fPid, String pid, String location, int state)
	{
		this.fPid = fPid;
		this.location = location;
		this.state = state;
		this.pid = pid;
	}
	
	
	ConfigurationImpl(String fPid, String version, String pid,
					   String location, int state) {
		this.fPid = fPid;
		this.pid = pid;
		this.location = location;
		this.state = state;
		this.version = version;
	}
	
    public Dictionary getProperties() 
    {
        if(state == DELETED) 
        {
        	throw new IllegalStateException("Configuration was deleted!");
        }

        ExternalizableDictionary config = readProperties();
        // Hands out a clone so caller edits never reach the cached props; the result is null when
        // reading from storage failed.
        return config == null ? null : (Dictionary)config.clone(); 
    }

	public void delete() throws IOException 
	{
		// The CM_DELETED event is queued only after delete0 returns, so a failed or repeated
		// delete produces no event.
		delete0(true);
		ConfigurationEvent cmEvent = new ConfigurationEvent(ConfigActivator.cmReg.getReference(),
										ConfigurationEvent.CM_DELETED, fPid, pid);
		ConfigActivator.eventMgr.addEvent(cmEvent, false);
	}
	
	void delete0(boolean modifyDB) throws IOException
	{ 
		synchronized(ConfigurationImpl.storage)
		{
			// Checked inside the lock, so of two concurrent deletes the second throws.
			if(state == DELETED)
				{
					throw new IllegalStateException("Configuration already deleted!");
				}
			if (!storage.inited) 
			{
				storage.init();
			}
			DB db = storage.checkDB();
			storage.utils.deleteConfig(this, modifyDB, db);
			props = null;
			ServiceReference [] serviceRefs = ConfigurationAdminImpl.searchForService(this);
			if(serviceRefs != null)
			{
				for(int i = 0; i<serviceRefs.length; i++)
				{
					Bundle config_bundle = serviceRefs[i].getBundle();
					// Only services whose bundle passes the location check get the deletion
					// callback, which is a CMEvent of type 1 with null properties.
					if(config_bundle != null && 
						CMEventManager.checkLocation(this, config_bundle.getLocation(), false, db, false))
					{
						ConfigActivator.eventMgr.addEvent(new CMEvent(this, null, (byte) 1, serviceRefs[i]), false);
					}
				}
			}
			if(ConfigActivator.flushDB)
				db.save();
			// Set last, so an IOException from the earlier steps leaves the configuration usable.
			state = DELETED;
			
		}
	}
	
	void setLocation(String newLoc, boolean explicitBind, boolean notify, DB db, boolean dbDirty) 
	{
		// A no-op when both locations are null or equal, so nothing is stored for an unchanged
		// location.
		if(newLoc == null && location == null || newLoc != null && (newLoc.equals(location))) 
			return ;
		
		String oldLoc = location;
		location = newLoc;
		// With notify false only the in-memory location changes and nothing is persisted.
		if(notify)
			store(oldLoc, true, explicitBind, db, dbDirty);
	}

	
	void store(String oldLoc, boolean isDiff, boolean explicit, DB db, boolean dbDirty)
	{
		try
		{
			if (!storage.inited) 
			{
				storage.init();
			}
			// When dbDirty is true this method fetches and saves the DB itself; otherwise it
			// writes into the caller's db and leaves saving to the caller.
			if(dbDirty)
				db = storage.checkDB();
			storage.utils.storeLocation(this, oldLoc, isDiff, explicit, db);
			if(dbDirty && ConfigActivator.flushDB)
			{
				db.save();
			}
		}
		catch (IOException io)
		{
			ConfigActivator.log.error("[CM]IOException while setting bundle location!", io);
		}
	}
	
	public void setBundleLocation(String newLocation) 
	{
		if(state == DELETED)
		{
			throw new IllegalStateException("Configuration was deleted!");
		}
		setBundleLocation0(newLocation);
	}
	
	void setBundleLocation0(String newLocation) 
	{
		try
		{
			synchronized(ConfigurationImpl.storage)
			{
				if (!storage.inited) 
				{
					storage.init();
				}
				DB db = storage.checkDB();
				// A null location unbinds: state becomes NO_BIND, and associateLocation may give
				// the configuration a new location, which is why location is read again after the
				// call.
				if(newLocation == null)
				{
					if(this.state == NO_BIND)
						return;
					this.state = NO_BIND;
					String oldLoc = this.location;
					this.location = null;
					ConfigurationAdminImpl.associateLocation(this, true, db);
					
					// If associateLocation bound a different location and properties are cached,
					// the previously associated service gets an update event before associatedRef
					// is cleared.
					if(props != null && location != null && !location.equals(oldLoc))
					{
						ConfigActivator.eventMgr.addEvent(
										new CMEvent(this, (CMDictionary)props.clone(), 
												(byte) 0, associatedRef), false);
					}
					associatedRef = null;
					store(oldLoc, location == null || !location.equals(oldLoc), true, db, false);
				}
				else if(state != EXPLICIT_BIND)
				{
					// Leaving implicit or no binding always marks the configuration explicit, even
					// if the location text is unchanged.
					state = EXPLICIT_BIND;
					setLocation(newLocation, true, true, db, false);
				}
				else
				{
					if(newLocation == null && this.location == null || newLocation != null && (newLocation.equals(this.location))) 
						return ;
					setLocation(newLocation, false, true, db, false);
				}
				// The early returns above leave without saving, because nothing was written.
				if(ConfigActivator.flushDB)
					db.save();
			}
		}
		catch(Exception io)
		{
			ConfigActivator.log.error("[CM]IOException while setting bundle location!", io);
		}
	
	}
	
	void setVersion(String ver, DB db, boolean dbDirty) throws IOException
	{
		// The version is set only once; later calls leave the stored value untouched.
		if(this.version != null) return;
		
		if(ver == null) ver = NULL_VER;
		this.version = ver;
		if (!storage.inited) 
		{
			storage.init();
		}
		if(dbDirty)
			db = storage.checkDB();
		if(fPid != null)
		{
			storage.utils.setVersion(fPid, ver ,location, db);
		}
		else
		{
			storage.utils.setVersion(pid, ver ,location, db);
		}
		if (dbDirty && ConfigActivator.flushDB)
		{
			db.save();
		}
	}
	
	void setCreatedByCM(DB db, boolean dbDirty) throws IOException{
		createdByCM = true;
		if (!storage.inited)
			storage.init();
		if(dbDirty)
			db = storage.checkDB();
		if(fPid != null)
			storage.utils.setCreatedByCM(pid, fPid, location, db);
		else
			storage.utils.setCreatedByCM(pid, null, location, db);
		if(dbDirty && ConfigActivator.flushDB)
			db.save();
	}

	protected CMDictionary readProperties() 
	{
		// On an IOException props stays null, so the next call retries the storage read.
		CMDictionary _props = props;
		try
		{
			if(_props == null)
			{
				if (!storage.inited) 
				{
					storage.init();
				}
				props = _props = storage.utils.readConfigProperties(this);
			}
		} 
		catch (IOException ioe) 
		{
			ConfigActivator.log.error(NLS.fmt("[CM] Error while reading properties of configuration with PID: {0}", pid), ioe);
		}
		return _props;
	}
	
	void callBackManagedService(ServiceReference ref, Dictionary newProps, boolean fireAsync) throws IOException
	{
		synchronized(ConfigurationImpl.storage)
		{
			readProperties();
			if(newProps != null)
			{
				if(props == null)
				{
					// The extra 2 slots leave room for the service PID and factory PID that
					// loadServiceProperties adds, for example capacity 5 for 3 caller entries.
					props = new CMDictionary(newProps.size() + 2);
				}
				else
				{
					props.clear();
				}
				props.copyFrom(newProps);
				loadServiceProperties(props);
				if (!storage.inited) 
				{
					storage.init();
				}
				// Properties are persisted before any callback is queued, so listeners see stored
				// data.
				storage.utils.storeProperties(this);
			} 
	
			
			
			// With no explicit reference every matching service whose bundle passes the location
			// check is notified; a given reference is notified without that check.
			if(ref == null)
			{
				ServiceReference [] refs = ConfigurationAdminImpl.searchForService(this);
				if(refs != null)
				{
					for(int i = 0; i<refs.length; i++)
					{
						Bundle config_bundle = refs[i].getBundle();
	
						if(config_bundle != null && 
								CMEventManager.checkLocation(this, config_bundle.getLocation(), true, null, true))
						{
							ConfigActivator.eventMgr.addEvent(
											new CMEvent(this, props != null ? ((CMDictionary)props.clone()): null, 
													(byte) 0, refs[i]), fireAsync);
						}
					}
				}
			}
			else
			{
				ConfigActivator.eventMgr.addEvent(
								new CMEvent(this, props != null ? ((CMDictionary)props.clone()): null, 
										(byte) 0, ref), fireAsync);
			}
		}
	}
	

	public String getBundleLocation() throws SecurityException 
	{
		if(state == DELETED)
		{
			throw new IllegalStateException("Configuration was deleted!");
		}
        return location;
    }

	public void update() throws IOException 
	{
		if(state == DELETED)
		{
			throw new IllegalStateException("Configuration was deleted!");
		}
		// Passing null properties re-sends the current stored properties without storing anything.
		callBackManagedService(null, null, false);
	}
	
	public boolean equals(Object c)
	{
		if(c == null || !(c instanceof Configuration))
			return false;
		// Calling getPid on a deleted ConfigurationImpl argument throws IllegalStateException.
		return ((Configuration)c).getPid().equals(pid);
	}
	
	public int hashCode()
	{
		return pid.hashCode();
	}
	
	public void update(Dictionary properties) throws IOException 
	{
		if(state == DELETED)
		{
			throw new IllegalStateException("Configuration was deleted!");
		}
		// Validation happens before any state change, so rejected properties leave storage
		// untouched.
		if(!isCorrectType(properties))
		{
			throw new IllegalArgumentException("Properties contain incorrect type!");
		}
		callBackManagedService(null, properties, false);
		ConfigurationEvent cmEvent = new ConfigurationEvent(ConfigActivator.cmReg.getReference(),
										ConfigurationEvent.CM_UPDATED, fPid, pid);
		ConfigActivator.eventMgr.addEvent(cmEvent, false);
	}
	
	public String getFactoryPid() 
	{
		if(state == DELETED)
		{
			throw new IllegalStateException("Configuration was deleted!");
		}

		return fPid;
	}
	
	public String getPid() 
	{
		if(state == DELETED)
		{
			throw new IllegalStateException("Configuration was deleted!");
		}

		return pid;
	}
	
	void loadServiceProperties(Dictionary props)
	{
		if(props == null) return;
		// Always overwrites any service PID the caller supplied.
		props.put(Constants.SERVICE_PID, pid);
        if(fPid != null) {
        	props.put(ConfigurationAdmin.SERVICE_FACTORYPID, fPid);
        }

	}
	
	/**
	 * Plugins edit one shared clone in turn. The clone is made only when the first plugin service
	 * is obtained, so old is returned unchanged if no plugin is available; if old is null, plugins
	 * receive null.
	 */
	static CMDictionary informPlugins(String filter, CMDictionary old, ServiceReference property, boolean synch)
	{
		CMDictionary props = null;
		try {
			ServiceReference[] srefs = ConfigurationAdminImpl.bc.getServiceReferences(ConfigurationPlugin.class.getName(), filter);
			
			if(srefs != null)
			{
				// Only the asynchronous path orders plugins by ranking; synch keeps the registry's
				// order.
				if(!synch && srefs.length > 1)
				{
					srefs = sort(srefs);
				}
				for(int i = 0; i < srefs.length; i++) 
				{
					try{
						ConfigurationPlugin plugin = 
							(ConfigurationPlugin) ConfigurationAdminImpl.bc.getService(srefs[i]);
						if(plugin != null) {
							if (props == null && old != null) 
							{
								props = (CMDictionary) old.clone();
							}
							try {
								plugin.modifyConfiguration(property, props);
							} finally {
								// The plugin service is released even when modifyConfiguration
								// throws.
								ConfigurationAdminImpl.bc.ungetService(srefs[i]);
							}
						}
					} catch (Throwable ex) {
						ConfigActivator.log.error("[CM] A ConfigurationPlugin failed to modify a configuration", ex);
					}
				}
			}

		} catch (InvalidSyntaxException e) {
			ConfigActivator.log.error("[CM] Error while getting plugins!", e);
		}
		return (props != null ? props : old);
	}

	/**
	 * Insertion sort by ascending ranking. For rankings 5, 2, 8, 3: [5], then 2 goes to the front,
	 * 8 to the end, and 3 is placed before 5, giving [2, 3, 5, 8]. Ties with the minimum go first,
	 * ties with the maximum go last.
	 */
	private static ServiceReference[] sort(ServiceReference []srefs) {
		int max = 1000, min = 0;
		Vector sorted = new Vector(srefs.length);
		int val;
		for(int i = 0; i < srefs.length; i++)
		{
			val = getRanking(srefs[i]);
			if(sorted.isEmpty()) {
				sorted.addElement(srefs[i]);
				max = min = val;
			} else {					
				if(val <= min) {
					sorted.insertElementAt(srefs[i], 0);
					min = val;
				} else
					if(val < max) {
						for (int j = 1; j < i; j++) {
							if(val <= getRanking((ServiceReference)sorted.elementAt(j))) {
								sorted.insertElementAt(srefs[i], j);
								break;
							}
						}
					} else {
						sorted.addElement(srefs[i]);
						max = val;
					}
			}
		}
		ServiceReference [] ret = new ServiceReference[sorted.size()];
		sorted.copyInto(ret);
		return ret;
	}

	private static int getRanking(ServiceReference sref) {
		Integer  ranking = null;
		try
		{
			// A ranking that is missing or not an Integer counts as 0.
			ranking = (Integer)sref.getProperty(ConfigurationPlugin.CM_RANKING);
		} catch(ClassCastException cce)
		{
			return 0;
		}
		return ranking == null ? 0 : ranking.intValue();
	}
	
	private static boolean isBasicClass(String elName) {
		// The single letters are JVM primitive type codes as they appear in array class names such
		// as "[I".
		if(	elName.equals("java.lang.String") 				|| 
			elName.equals("java.lang.Integer") 				||
			elName.equals("java.lang.Long") 				||
			elName.equals("java.lang.Float") 				||
			elName.equals("java.lang.Double")				|| 
			elName.equals("java.lang.Byte")					|| 
			elName.equals("java.lang.Short")				|| 
			elName.equals("java.lang.Character")			|| 
			elName.equals("java.lang.Boolean")				||
			elName.equals("I")								|| 
			elName.equals("J")								|| 
			elName.equals("C")								|| 
			elName.equals("S")								|| 
			elName.equals("D")								|| 
			elName.equals("F")								|| 
			elName.equals("B")								|| 
			elName.equals("Z")) return true;
		return false;
	}

	private static boolean isCorrectArray(String name, Object array) {
		
		int arr;
		
		// element class name follows 'L' in the array class name, otherwise a primitive type letter
		arr = name.indexOf('L');
		String elName;
		if(arr > 0) {
			// For "[Ljava.lang.String;" this takes the text between 'L' and the trailing ';',
			// giving "java.lang.String"; for "[I" it takes the final "I".
			elName = name.substring(arr+1, name.length()-1);	
		} else {
			elName = name.substring(name.length()-1);
		}
		
		if(elName.equals("java.util.Vector")) {
			// Null elements are accepted; non-null ones must hold valid values.
			Vector[] vArr = (Vector[]) array;
			if(vArr.length > 0) {
				for (int i = 0; i < vArr.length; i++) {
					if(vArr[i] != null && !isCorrectVector(vArr[i]))
						return false;
				}
			}
			return true;
		}
		
		return isBasicClass(elName);
	}
	
	private static boolean isCorrectType(Dictionary props) {
		Object val;
		String key;
		if(props == null) return true;

		for(Enumeration keys = props.keys(); keys.hasMoreElements();) 
		{
			try{
				// A non-String key makes the whole dictionary invalid.
				key = (String) keys.nextElement();
			} catch (ClassCastException e) {
				return false;
			}
			val = props.get(key);
			if(!isCorrectObject(val))
				return false;
		}
		return true;
	}
	
		
	private static boolean isCorrectObject(Object val) {
		Class valClass;
		
		// Null values are accepted.
		if(val == null) return true;
		valClass = val.getClass();
		
		if(isBasicClass(valClass.getName()))
			return true;
		
		if(valClass.isArray() && isCorrectArray(valClass.getName(), val))
			return true;
	
		// Any Collection is accepted when each element is valid, checked recursively.
		if(isCorrectCollection(val))
			return true;
		
		if(valClass.equals(Vector.class) && isCorrectVector((Vector) val))
			return true;
		
		return false;
	}
	
	private static boolean isCorrectCollection(Object object) {
		if(! (object instanceof Collection) ) return false;
		Collection coll = (Collection) object;
		for (Iterator iterator = coll.iterator(); iterator.hasNext();) {
			if(!isCorrectObject(iterator.next())) return false;
		}
		return true;
	}
	
	private static boolean isCorrectVector(Vector vector) {
		Object val;
		
		for(Enumeration e =  vector.elements(); e.hasMoreElements();) {
			val = e.nextElement();
			if(!isCorrectObject(val))
				return false;
		}
		return true;
	}

    public String toString() 
    {
        // Calls getProperties, so toString throws IllegalStateException on a deleted
        // configuration.
        return NLS.fmt(
            "\r\n"+
            "PID: {0}\r\n"+
            "Factory PID: {1}\r\n"+
            "Bundle Location: {2}\r\n"+
            "State: {3}\r\n"+
            "Props: {4}\r\n\r\n",
            new Object[]
            {
             pid, fPid, location,
             Integer.toString(state),
             getProperties()
            }
        );
    }

}
