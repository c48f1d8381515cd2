package com.zalnoren.mbs.impl.services.config;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.mbs.services.metatype.AttributeDefinitionEx;
import org.mbs.services.metatype.MetaDataListener;
import org.mbs.services.metatype.MetaDataManager;
import org.mbs.services.metatype.MetaDataPlugin;
import org.mbs.services.metatype.MetaTypeProviderExtern;
import org.mbs.services.metatype.MetaTypeUtils;
import org.mbs.services.metatype.ObjectClassDefinitionEx;
import org.mbs.services.metatype.Util;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.cm.Configuration;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * This class processes the initial configuration data. It is registered as listener for Bundle and Service events.
 * The processing consists in getting the Metadata using MetaDataManager and MetaTypeUtils services, checking if this
 * is the first start of the bundle, then reading the default values from the MetaType and ExternalMetaType providers
 * and storing them in the configuration storage.
 */
public class InitialConfigurationLoader implements SynchronousBundleListener, ServiceListener, MetaDataPlugin, MetaDataListener {

   // used Metadata and OSGi Metatype headers
    private static final String[] METADATA_TYPES = new String[]{"Config", "FactoryConfig", "ExternalConfig", "ExternalFactoryConfig"};
    /**
     * Header names in the OSGi form; only the factory entry is checked, to decide between factory
     * and plain handling.
     */
    private static final String[] OSGI_METADATA_TYPES = new String[]{"Config_OSGi", "FactoryConfig_OSGi"};

    protected MetaDataManager mdManager; // MetaDataManager service
    protected MetaTypeUtils mtUtil; // MetaTypeUtils service
    private BundleContext bc; // the CM bundle context
    private ServiceRegistration mdReg; // registration for MetaDataPlugin
    private ServiceReference mdRef; // reference for MetaDataManager
    private ServiceReference mtuRef; // reference for MetaTypeUtils
    private ServiceReference fwAccessRef; // reference for FrameworkAccess service
    private FrameworkAccess fwAccess; // FrameworkAccess service
    private ConfigurationStorage storage; // the CM storage
    private ConfigurationAdminImpl configAdmin; // the ConfigurationAdmin implementation used to create the newly
                                                // loaded configurations
    private boolean added = false; // if there is a listener for Metadata got from the MetaDataManager

    /**
     * Shared fallback returned by parseVerString; its contents must stay {0, 0, 0}.
     */
    protected static final short[] null_ver = new short[]{0, 0, 0}; // used if the pid version is null or wrong (i. e. 
                                                                    // it starts with dot(s))

    int count = 0; // used for locking MetaDataManager
    /**
     * Set while any caller holds the MetaDataManager through lockMDM; service unregistration and
     * close() wait until it is false.
     */
    boolean inUse = false; // used for locking MetaDataManager

    // used for closing
    private int state;
    /**
     * Number of bundleChanged() calls currently using the storage; close() waits for it to drop to
     * 0.
     */
    private int busy;
    /**
     * Only uninstall events get through the mask test in bundleChanged().
     */
    private static final int PROCESS = BundleEvent.UNINSTALLED; // the only bundleChanged() event type processed by CM

    /**
     * -1 until the stamp is read from storage, so the first comparison in
     * processInstalledBundles() does not skip the scan.
     */
    int lastFwState = -1; // used to keep the FW state stamp

    /**
     * The constructor of InitialConfigurationLoader class.
     * @param bc the CM bundle context.
     * @param storage the CM persistent storage.
     * @param configAdmin the CM {@link ConfigurationAdminImpl}
     */
    public InitialConfigurationLoader(BundleContext bc, ConfigurationStorage storage, ConfigurationAdminImpl configAdmin) {
        this.bc = bc;
        this.storage = storage;
        this.configAdmin = configAdmin;
    }

    /**
     * This method registers the provided MetaDataPlugin. It gets the used references (MetaDataManager and
     * MetaTypeUtils) and adds a ServiceListener for them. If both services are present, adds a MetaDataListener.
     */
    public void init() {
        // Holds a single property; capacity 2 with load factor 1 avoids a rehash.
        Hashtable hashtable = new Hashtable(2, 1f);
        hashtable.put("MetaData", METADATA_TYPES);
        // Registered before the service lookups so the MetaDataManager can find this plugin for
        // the "MetaData" types listed.
        mdReg = bc.registerService(MetaDataPlugin.class.getName(), this, hashtable);

        // Stays true only if both MetaTypeUtils and MetaDataManager are obtained; only then is the
        // metadata listener added.
        boolean servicesPresent = true;

        mdRef = bc.getServiceReference(MetaDataManager.class.getName());
        mtuRef = bc.getServiceReference(MetaTypeUtils.class.getName());
        // The listener catches either service being registered later; serviceChanged() then
        // completes the setup that was skipped here.
        try {
            bc.addServiceListener(this, "(|(objectclass=" + MetaDataManager.class.getName()
                    + ")(objectclass=" + MetaTypeUtils.class.getName() + "))");
        } catch (InvalidSyntaxException ise) {
            // should never happen
        }
        if (mtuRef != null) {
            mtUtil = (MetaTypeUtils) bc.getService(mtuRef);
            if (mtUtil == null) {
                // A reference whose service can no longer be obtained is dropped, so
                // serviceChanged() will accept a later registration.
                mtuRef = null;
                servicesPresent = false;
            }
        } else {
            servicesPresent = false;
        }
        if (mdRef != null) {
            mdManager = (MetaDataManager) bc.getService(mdRef);
            if (mdManager == null) {
                // Cleared for the same reason, so a later MetaDataManager registration is picked
                // up.
                mdRef = null;
                ConfigActivator.log.warning(
                        "[CM] MetaDataManagerService is not present. Initial configurations can not be loaded now.",
                        null);
                servicesPresent = false;
            }
        } else {
            servicesPresent = false;
        }

        // The listener is added once; the added flag stops serviceChanged() from adding it a
        // second time.
        if (servicesPresent) {
            mdManager.addMetaDataListener(this, METADATA_TYPES);
            added = true;
        }

        fwAccessRef = bc.getServiceReference(FrameworkAccess.class.getName());
        // FrameworkAccess is optional; without it the framework state stamp is never compared and
        // every call to processInstalledBundles() scans all bundles.
        fwAccess = fwAccessRef != null ? (FrameworkAccess)bc.getService(fwAccessRef) : null;
        if (fwAccess != null) {
            // The last stored stamp lets processInstalledBundles() skip the scan when the
            // framework has not changed since it was stored.
            lastFwState = storage.loadFwState();
        }
    }

    /**
     * This method compares two Strings taken from MTP pids with versions.
     * @param pid The pid for which versions are compared
     * @param ver1 the first version
     * @param ver2 the second version
     * @return true if both versions are the same, or they are null or have the same values for all fields
     */
    private static boolean compareVersions(String pid, String ver1, String ver2) {
        // Identity check: two nulls, or the same String instance, count as equal without parsing.
        if (ver1 == ver2) return true; // they are both nulls or the same strings
        // A null first version never equals a non-null second one, even "NULL_VERSION"; only the
        // reverse order is matched below.
        if (ver1 == null) return false; // if first one is null and second different from it then return false
        // A stored "NULL_VERSION" marker matches a provider that reports no version at all.
        if (ver1.equals(ConfigurationImpl.NULL_VER) && ver2 == null) return true; // this matches the null == "NULL_VERSION" case
        // Anything else is compared by value, so "1.2" equals "1.2.0" since both parse to {1, 2,
        // 0}.
        return compareShortVersions(parseVerString(pid, ver1), parseVerString(pid, ver2));
    }

    /**
     * This method compares two versions, represented as short arrays.
     * @param ver1 the first version
     * @param ver2 the second version
     * @return true if versions are equal
     */
    protected static boolean compareShortVersions(short[] ver1, short[] ver2) {
        // Both arrays come from parseVerString, which always yields exactly three entries, so
        // indexes 0 to 2 are in range.
        if (ver1 == ver2) return true; // they are both nulls or the same arrays
        for (int i = 0; i < 3; i++) {
            if (ver1[i] != ver2[i]) return false;
        }
        return true;
    }

    /**
     * This method parses a String version and returns it as a short array.
     * @param pid the pid related to the version
     * @param verString the String to be parsed
     * @return the version as short array
     */
    protected static short[] parseVerString(String pid, String verString) {
        // Null and the "NULL_VERSION" marker both become {0, 0, 0}. The shared null_ver array is
        // returned, so callers must never write into the result.
        if (verString == null || verString.equals(ConfigurationImpl.NULL_VER)) return null_ver;
        return parseVerString(pid, verString, 0, verString.length());
    }

    /**
     * This method parses a String version and returns it as a short array.
     * @param pid the pid related to the version
     * @param verString the String to be parsed
     * @param start the start position of parsing
     * @param end the end position of parsing
     * @return the version as short array
     */
    protected static short[] parseVerString(String pid, String verString, int start, int end) {
        // Missing trailing fields stay 0, e.g. "3" parses to {3, 0, 0} and "1.2" to {1, 2, 0}.
        short[] result = new short[] {0, 0, 0};

        int pos = 0;
        int dot;
        short val;
        try {
            while (true) {
                // Scans from start up to the next dot or to end; the text in between is one field.
                dot = start;
                while (dot < end && verString.charAt(dot) != '.') dot++;
                // An empty field (a leading dot, as in ".1", or a doubled dot) or a value outside
                // the short range, such as "70000", throws NumberFormatException and ends in
                // null_ver.
                val = Short.parseShort(verString.substring(start, dot));
                result[pos++] = val;
                // Reaching end means every field has been read, e.g. "1.2.3" gives {1, 2, 3}.
                if (dot == end) return result;
                if (pos == 3) {
                    return null_ver;
                } else {
                    start = dot + 1;
                }
            }
        } catch (NumberFormatException nfe) {
        	// A bad version is logged and compared as {0, 0, 0}, so a bad version and no version
        	// are treated alike.
        	ConfigActivator.log.warning(NLS.fmt("[Config] Wrong MTP version detected for PID: {0}", pid), nfe);
            return null_ver;
        }
    }

    /**
     * This method is called by the MetaDataManager. When receives this call the processing loads the default values
     * from MTP and ExtMTP providers and stores them using the CAE feature.
     *
     * @param changeType the type of the MetaType service event
     * @param bundleId the bundle id related to the MetaType service
     * @param shortHeader the short header of the manifest header which matches the MetaDataService (i.e. "Config" if
     *        manifest Config header is used)
     * @param pid the PID taken from the manifest header
     * @param version the version taken from the manifest header
     * @param metadataState the state of the headers; the event is ignored if it is 2
     */
    public void metaDataChanged(int changeType, long bundleId, String shortHeader, String pid, String version,
            int metadataState) {
        // Events whose metadata state is 2 carry nothing to load.
        if (metadataState == 2) return; // ignore it
        Bundle bundle = bc.getBundle(bundleId);

        String location = bundle.getLocation();
        // The storage is initialized lazily on first use by any event path.
        if (!storage.inited) storage.init();
        try {
            // Change type 0 loads a newly provided pid, 2 removes the pid's data, and 4 reloads it
            // from scratch.
            switch (changeType) {
                case 0: {
                    // Factory handling is chosen from the header name: FactoryConfig,
                    // ExternalFactoryConfig or FactoryConfig_OSGi.
                    boolean factory = shortHeader.equals(METADATA_TYPES[1]) ||
                        shortHeader.equals(METADATA_TYPES[3]) ||
                        shortHeader.equals(OSGI_METADATA_TYPES[1]);
                    String oldVersion = null;
                    boolean contains = false; // if the configuration for the same pid, location and factory is present
                    if (factory) {
                        if (ConfigurationStorage.configsF.containsKey(pid)) {
                            contains = true;
                        }
                    } else {
                        if (ConfigurationStorage.configs.containsKey(pid)) {
                            contains = true;
                        }
                    }
                    if (contains) { // if contains, check if versions are different
                        oldVersion = storage.getPidVersion(location, pid);
                        // A stored configuration with no version was not created by CM, so it is
                        // left untouched, and the bundle is not recorded either.
                        if (oldVersion == null) break; // if configuration was created by user
                    }
    				DB db = storage.checkDB();
    				// cleans data of this particular pid if version are different
                    if (contains && !compareVersions(pid, oldVersion, version)) storage.utils.cleanPid(pid, location, db, false);
            		
            		// processes the data depending on whether it describes factory PID
                    if (factory) { 
                        processFactoryMTP(pid, version, mdManager.getMetaTypeProvider(pid, false), location, bundle, db, false);
                    } else {
                        processMTP(pid, version, mdManager.getMetaTypeProvider(pid, false), location, bundle, db, false);
                    }
                    // storing bundle will be used for uninstall processing
					storage.utils.storeBundle(location, bundleId, db);

					// Writes are batched in db and only flushed here when flushDB is set.
					if (ConfigActivator.flushDB) {
						db.save();
					}
					break;
                }
                case 2:
                	//just cleans the proper configuration and stops the processing
                    storage.utils.cleanPid(pid, location, null, true);
                    return;

                case 4:
                    //first cleans the data for the pid
                	DB db = storage.checkDB();
                	// A reload always drops the old data first, including user-created data for
                	// the pid, since no version check is made here.
                	storage.utils.cleanPid(pid, location, db, false);
            		// creates new data from the MTP/Ext MTP
    				if (shortHeader.equals(METADATA_TYPES[1]) 
                        || shortHeader.equals(METADATA_TYPES[3])
                        || shortHeader.equals(OSGI_METADATA_TYPES[1])) {
                        processFactoryMTP(pid, version, mdManager.getMetaTypeProvider(pid, false), location, bundle, db, false);
                    } else {
                        processMTP(pid, version, mdManager.getMetaTypeProvider(pid, false), location, bundle, db, false);
                    }
					
					if (ConfigActivator.flushDB) {
						db.save();
					}
					break;
            }
        } catch (IOException e) {
        	// IOException aborts the current event only; the listener keeps running.
        	ConfigActivator.log.error(NLS.fmt("[Config] Error while processing event for PID {0}", pid), e);
        }
    }

    /** 
     * This method "locks" the MetaDataManager - i. e. this thread uses the manager for some action and stops
     * if the MetaDataManager service becomes unregistered in order to provide all needed data
     * @return if after the call the MetaDataManager still may be used
     */
    public synchronized boolean lockMDM() {
        // Calls may nest; count tracks the depth and inUse stays true until every lock is
        // released.
        inUse = true;
        count++;
        // False means the manager is gone; the caller must still call unlockMDM() to balance the
        // count.
        return mdManager != null;
    }

    /** 
     * This method "unlocks" the MetaDataManager - i. e. the MetaDataManager service can be unregistered.
     */
    public synchronized void unlockMDM() {
        count--;
        // The count may go below zero if unlocks outnumber locks; inUse is still cleared in that
        // case.
        if (count <= 0) inUse = false;
        // Wakes UNREGISTERING handling and close(), which wait for inUse to be false.
        if (!inUse) this.notifyAll();
    }

    /**
     * This method is called when an event for a service is thrown. If there is MetaDataManager or MetaTypeUtils
     * service registered after CM is started it is registered to use the services, and if both is present
     * then a MetaDataListener is added and initial configuration data is loaded in CM, if any.
     * @param evt the ServiceEvent retrieved by this call
     */
    public void serviceChanged(ServiceEvent evt) {
        ServiceReference sr = evt.getServiceReference();
        switch (evt.getType()) {
            case ServiceEvent.REGISTERED: {
                String[] objectClasses = (String[]) sr.getProperty("objectClass");
                // The objectClass array is searched with step 1, so every entry is checked; a
                // second MetaDataManager is ignored while one is held.
                if (mdRef == null && isIn(MetaDataManager.class.getName(), objectClasses, 1)) {
                    mdRef = sr;
                    mdManager = (MetaDataManager) bc.getService(mdRef);
                    if (mtUtil != null) {
                        mdManager.addMetaDataListener(this, METADATA_TYPES);
                        added = true;
                        // Installed bundles are scanned only once the storage has been loaded;
                        // before that, the later startup path handles them.
                        if (ConfigActivator.storageLoaded) processInstalledBundles(false);
                    }
                } else if (mtuRef == null && isIn(MetaTypeUtils.class.getName(), objectClasses, 1)) {
                    mtuRef = sr;
                    mtUtil = (MetaTypeUtils) bc.getService(mtuRef);
                    if (mdManager != null) {
                        // The added flag stops a second listener being added when MetaTypeUtils
                        // comes back while the manager is still present.
                        if (!added) {
                            mdManager.addMetaDataListener(this, METADATA_TYPES);
                            added = true;
                            if (ConfigActivator.storageLoaded) processInstalledBundles(false);
                        }
                    }
                }
                return;
            }
            case ServiceEvent.UNREGISTERING: {
                MetaDataManager oldManager = null;
                MetaTypeUtils oldUtils = null;
                synchronized (this) {
                    if ((sr == mdRef) || (sr == mtuRef)) {
                        // The service is released only after every lockMDM() holder has finished
                        // with it.
                        while (inUse) {
                            try {
                                this.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                        if (sr == mdRef) {
                            oldManager = mdManager;
                            mdManager = null;
                            mdRef = null;
                        } else {
                            oldUtils = mtUtil;
                            mtUtil = null;
                            mtuRef = null;
                        }
                    }
                }
                // ungetService and listener removal are done outside the monitor so the manager is
                // not called while this object is locked.
                if (oldManager != null) {
                    bc.ungetService(sr);
                    oldManager.removeMetaDataListener(this);
                    // Cleared so that a new MetaDataManager, together with MetaTypeUtils, adds the
                    // listener again.
                    added = false;
                } else if (oldUtils != null) {
                    bc.ungetService(sr);
                }
            }
        }
    }

    /**
     * This method processes the bundle uninstalled events.
     * @param evt the event which was thrown
     */
    public void bundleChanged(BundleEvent evt) {
        int type = evt.getType();

        // Bit test against PROCESS; every event type other than UNINSTALLED returns before taking
        // the lock.
        if ((type & PROCESS) == 0) return;

        try {
            synchronized (this) {
                // Bit 1 of state marks the loader as closed; events arriving after close() are
                // ignored.
                if ((state & 1) != 0) return; // closed
                // Counted under the lock so close() can wait for storage users to finish.
                busy++; // we must use the storage
            }
            switch (type) {
                case BundleEvent.UNINSTALLED: {
                    //bundle uninstalled => clean data for all configurations with corresponding bundle location
                	if (!storage.inited) storage.init();
                    storage.utils.cleanBundleData(evt.getBundle().getLocation());
                }
            }
        } catch (IOException e) {
            ConfigActivator.log.error("[CM] Error while processing bundle changed event.", e);
        } finally {
            synchronized (this) {
                --busy;
                // Bit 2 marks close() as waiting; the last storage user wakes it.
                if (busy == 0 && ((state & 2) != 0)) this.notifyAll(); // closing
            }
        }
    }

    /**
     * This method closes the loader and releases the used services.
     */
    public synchronized void close() {
        // Removed first so that no new bundle events raise busy while close() waits.
        bc.removeBundleListener(this); // BundleListener removal
        while (busy != 0) {
            try {
                // Sets bit 2 (closing) only while waiting; 0xfd clears that bit again after each
                // wake-up.
                state |= 2; // closing
                this.wait();
                state &= 0xfd;
            } catch (Exception e) {} // break and unregisterService()
        }
        state |= 1; // closed

        mdReg.unregister();

        // Waits for lockMDM() holders, such as a pool task, before releasing the services.
        while (inUse) {
            try {
                this.wait();
            } catch (InterruptedException e) {
            }
        }

        if (mdRef != null) {
            mdManager.removeMetaDataListener(this);
            bc.ungetService(mdRef);
            mdManager = null;
            mdRef = null;
        }

        if (mtuRef != null) {
            bc.ungetService(mtuRef);
            mtUtil = null;
            mtuRef = null;
        }

        bc.removeServiceListener(this);

        if (fwAccessRef != null) {
            bc.ungetService(fwAccessRef);
            fwAccess = null;
            fwAccessRef = null;
        }
    }

    /**
     * This method is used to check if default values from a bundle shall be loaded automatically.
     * @param bundle the bundle which is tested
     * @return true if there is a Metadata header in the bundle
     */
    private boolean isConfigurable(Bundle bundle) {
        if (fwAccess != null) {
            for (int i = 0; i < METADATA_TYPES.length; i++) {
                if (fwAccess.hasHeader(bundle, METADATA_TYPES[i])) return true;
            }
            return false;
        } else {
            // Without FrameworkAccess the manifest headers are read directly; the empty locale
            // argument asks for the raw, untranslated values.
            Dictionary headers = bundle.getHeaders("");
            if (headers != null) {
                for (int i = 0; i < METADATA_TYPES.length; i++) {
                    if (headers.get(METADATA_TYPES[i]) != null) return true;
                }
            }
            return false;
        }
    }

    /**
     * This method looks for the str in the array of Strings.
     * @param str the String searched
     * @param array the array in which str is searched
     * @param step the step of the array to take data
     * @return true if the String "str" is found in the array, otherwise false
     */
    public static boolean isIn(String str, String[] array, int step) {
        // A null or empty array never matches.
        if (array == null || array.length == 0) return false;
        // With step 2 only even indexes are compared, matching the pid arrays of the
        // MetaDataManager that appear to hold pairs. For example, length 5 checks indexes 0 and 2
        // only.
        for (int i = 0; i < array.length/step; i++) {
            if (str.equals(array[i*step])) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method tells whether the bundle with the given location is processed by the InitialConfigurationLoader.
     * @param bundleLocation The location of the bundle
     * @return always true
     */
    public boolean processed(String bundleLocation) {
        return true;
    }

    /**
     * This method processes the installed bundles, unless the framework state is unchanged since the last stored one.
     * @param needSync true if the processing shall be done in a pool thread
     */
    public void processInstalledBundles(boolean needSync) {
        // The bundle listener is added before any early return, so uninstall events are handled
        // even when the scan is skipped.
        bc.addBundleListener(this);
        boolean unlock = true;
        try {
            // A lock is taken even when false is returned, so the finally block must always
            // unlock.
            if (lockMDM() == false) return;

            // An unchanged framework stamp means the bundles have already been processed;
            // lastFwState is only updated by storeFwState().
            if (fwAccess != null && fwAccess.getFrameworkStateStamp() == lastFwState) return;

            if (needSync) {
                Runnable task = new Runnable() {

                    public void run() {
                        CMEventManager eventMgr = ConfigActivator.eventMgr;
                        try {
                            processBundles();
                        } finally {
                            unlockMDM();
                            // The event manager is signalled after the scan, even if it failed.
                            eventMgr.addEvent(null, false);
                        }
                    }
                };
                // The lock now belongs to the pool task, which calls unlockMDM() itself; the
                // finally below must not release it a second time.
                unlock = false;
                ConfigActivator.eventMgr.threadPool.execute(task, "CM Bundle Process");
            } else processBundles();
        } finally {
            if (unlock) unlockMDM();
        }
    }

    void storeFwState() {
        if (fwAccess != null) {
            // Stores the current stamp and keeps it in memory for the next comparison.
            storage.storeFwState(lastFwState = fwAccess.getFrameworkStateStamp());
        }
    }

    /**
     * This method processes all bundles present in the framework.
     */
    private void processBundles() {
        Bundle[] bundles = bc.getBundles();
        if (bundles != null) {
            for (int i = 0; i < bundles.length; i++) {
                try {
                    processBundle(bundles[i]);
                } catch (Throwable t) {
                	// One failing bundle is logged and skipped; the rest are still processed.
                	ConfigActivator.log.error(NLS.fmt("[CM] Error while processing installed bundle {0}", bundles[i]), t);
                }
            }
        }
    }

    /**
     * This method processes an single bundle.
     * @param bundle the bundle to be processed
     */
    private void processBundle(Bundle bundle) {
        long bid = bundle.getBundleId();
        try {
            // Nested lock on top of the lock held by processInstalledBundles(); it returns false
            // if the manager has since gone.
            if (lockMDM() == false) return;
            String loc = bundle.getLocation();
            String[] pids = mdManager.getMetaTypeProvidedPids(bid);
            boolean processed = false;
    		DB db = null;
    		if (pids != null) {
                if (!storage.inited) storage.init();
                // The provided pid array holds pairs; only the even entries are pids. For example,
                // a length of 4 gives the 2 pids at indexes 0 and 2.
                for (int i = 0; i < pids.length/2; i++) {
                    int pos = i*2;
                    String version = mdManager.getMetaTypeProviderVersion(pids[pos]);
                    if (ConfigurationStorage.configs.containsKey(pids[pos])) {
                        String oldVersion = storage.getPidVersion(loc, pids[pos]);
                        if (oldVersion == null) {
                            // An existing pid with no stored version was not created by CM and is
                            // kept as is.
                            continue; // this is a user's configuration
                        } else if (compareVersions(pids[pos], oldVersion, version)) continue;
                    }
                    processed = true;
                    
                    // The database is checked only once there is something to write; db stays null
                    // when no pid needs loading.
                    db = storage.checkDB();
                    
                    // Stale data from an older version is removed before the new defaults are
                    // written.
                    storage.utils.cleanPid(pids[pos], loc, db, false);
                    processMTP(pids[pos], version, mdManager.getMetaTypeProvider(pids[pos], false), loc, bundle, db, false);
                }
            }
            String[] factoryPids = mdManager.getMetaTypeProvidedFactoryPids(bid);
            if (factoryPids != null) {
                if (!storage.inited) storage.init();
                for (int i = 0; i < factoryPids.length/2; i++) {
                    int pos = i*2;
                    String version = mdManager.getMetaTypeProviderVersion(factoryPids[pos]);
                    if (ConfigurationStorage.configsF.containsKey(factoryPids[pos])) {
                        String oldVersion = storage.getPidVersion(loc, factoryPids[pos]);
                        if (oldVersion == null) continue; // this is a user's configuration
                        else if (compareVersions(factoryPids[pos], oldVersion, version)) continue;
                    }
                    processed = true;
        			
        			db = storage.checkDB();
                    
            		storage.utils.cleanPid(factoryPids[pos], loc, db, false);
                    processFactoryMTP(factoryPids[pos], version, mdManager.getMetaTypeProvider(factoryPids[pos], false), loc, bundle, db, false);
                }
            }
            
            // The bundle is recorded and the database flushed only if at least one pid was
            // written, so db is not null here.
            if (processed) {
        		// storing bundle will be used for uninstall processing
    			storage.utils.storeBundle(loc, bid, db);
				
				if (ConfigActivator.flushDB) {
					db.save();
				}
            }
        } catch (IOException e) { // report the error
        	ConfigActivator.log.error(NLS.fmt("[Config] IOError while processing bundle {0}", Long.toString(bid)), e);
        } finally {
            // Balances the lockMDM() call above, on every path.
            unlockMDM();
        }
    }

    /**
     * This method loads the initial configuration data of a pid, if the bundle has a Metadata header.
     * <br>Determines whether the pid is a factory pid of the bundle and processes it as factory or normal pid.
     * @param pid the pid got from the MetaType or ExternalMetaType service
     * @param bundle the bundle related to this pid
     * @param loc the location of the bundle
     * @throws IOException
     */
    protected void processPid(String pid, Bundle bundle, String loc) throws IOException {
        // Only bundles that carry one of the Metadata headers get their defaults loaded.
        if (!isConfigurable(bundle)) return; // pid is not related to configurable bundle

        MetaTypeProviderExtern meta = mdManager.getMetaTypeProvider(pid, true);

        if (meta == null) {
            ConfigActivator.log.error(NLS.fmt("[CM] Null received for MetaTypeProvider of PID: {0}. Check if the MetaData XML file matches the Config/FactoryConfig manifest header.", pid), null);
            return;
        }

        String version = mdManager.getMetaTypeProviderVersion(pid);
        long bundleId = bundle.getBundleId();
        // The factory pid array holds pairs, hence step 2.
        boolean factory = isIn(pid, mdManager.getMetaTypeProvidedFactoryPids(bundleId), 2);
        if (factory) {
            // A null db with true for persist lets the configuration write its own data.
            processFactoryMTP(pid, version, meta, loc, bundle, null, true);
        } else {
            processMTP(pid, version, meta, loc, bundle, null, true);
        }
    }

    /**
     * This method performs the following steps:
     *    Checks if a configuration with this pid already exists, interrupts in this case.
     *    Creates the configuration, sets its version and loads the default values from the
     *    ObjectClassDefiniton of the provider into it.
     * @param pid the pid got from the MetaType service
     * @param version the version of the MTP
     * @param meta the actual provider of Metadata
     * @param loc the location of the related to the MTP bundle
     * @param bundle the bundle related to the MTP
     * @param db the database to be used for successive modifications, if it is null, it will be created internally
     * @param persist passed to the configuration when setting its version and creation mark
     * @throws IOException
     */
    protected void processMTP(String pid, String version, MetaTypeProviderExtern meta, String loc, Bundle bundle, 
    		DB db, boolean persist) throws IOException {
        if (meta == null) {
        	ConfigActivator.log.error(NLS.fmt("[CM] Null received for MetaTypeProvider of PID: {0}. Check if the MetaData XML file matches the Config/FactoryConfig manifest header.", pid), null);
            return;
        }
        ObjectClassDefinition ocd = ((MetaTypeProvider) meta).getObjectClassDefinition(pid, null);
        // Only the extended OCD carries the "load" modifier; other definitions are skipped.
        if (!(ocd instanceof ObjectClassDefinitionEx)) {
            return;
        }

        ObjectClassDefinitionEx ocdEx = (ObjectClassDefinitionEx) ocd;
        if (!toLoad(ocdEx)) { // the "load" modifier is false
            return;
        }
        // check if there is no configuration with this PID
        if (configAdmin.getExistingConfiguration(pid) != null) {
        	ConfigActivator.log.info(NLS.fmt("[CM] Configuration with PID {0} already exists. Configuration of bundle {1} will not be processed.", pid, loc));
        	return; // we already have a configuration - it was created by the user
        }

        ConfigurationImpl config = (ConfigurationImpl) ConfigurationAdminImpl.getConfig(pid, loc);
        // The version is stored before update(), so a later comparison can detect a changed
        // provider version.
        config.setVersion(version, db, persist);
        config.setCreatedByCM(db, persist);
        processAttributeDefinitions(ocdEx.getAttributeDefinitions(ObjectClassDefinition.ALL),
                ocdEx.getAttributeDefinitions(ObjectClassDefinition.REQUIRED), config);
        ConfigActivator.log.info(NLS.fmt("[CM] Initial configuration data of PID: {0}  has been processed.", pid));
    }

    /**
     * This method performs the following steps:
     * <br>Checks if configurations with this factory pid already exist, interrupts in this case.
     * <br>Creates a factory configuration with the default values from the ObjectClassDefiniton of the provider.
     * <br>Creates a factory configuration for each configuration object of the provider.
     * @param pid the pid got from the MetaType service
     * @param meta the actual provider of Metadata
     * @param loc the location of the related to the MTP bundle
     * @param db the database to be used for successive modifications, if it is null, it will be created internally
     * @throws IOException
     */
    protected void processFactoryMTP(String pid, String version, MetaTypeProviderExtern meta, String loc, Bundle bundle, 
    		DB db, boolean persist) throws IOException {
        if (meta == null) {
        	ConfigActivator.log.error(NLS.fmt("[CM] Null received for MetaTypeProvider of PID: {0}. Check if the MetaData XML file matches the Config/FactoryConfig manifest header.", pid), null);
            return;
        }
        // check if there is no configuration with this PID and factory = true
        if (ConfigurationStorage.configsF.containsKey(pid)) {
        	// An existing factory pid blocks every default instance of the bundle, not just the
        	// duplicates.
        	ConfigActivator.log.warning(NLS.fmt("[CM] Configurations with factory PID {0} already exist. Configuration(s) of bundle {1} will not be processed.", pid, loc), null);
            return;
        }
        ObjectClassDefinition ocd = ((MetaTypeProvider) meta).getObjectClassDefinition(pid, null);
        if (!(ocd instanceof ObjectClassDefinitionEx)) {
            return;
        }

        ObjectClassDefinitionEx ocdEx = (ObjectClassDefinitionEx) ocd;
        ObjectClassDefinition[] ocds = meta.getConfigurationObjects(pid);
        // Nothing is created when the OCD has the load modifier set to false and no configuration
        // objects are declared.
        if (!toLoad(ocdEx) && (ocds == null)) { // nothing to load
            return;
        }
        //first we process the attributes from the OCD
        if (toLoad(ocdEx)) {
            AttributeDefinition[] ads = ocdEx.getAttributeDefinitions(ObjectClassDefinition.ALL);
            AttributeDefinition[] req = ocdEx.getAttributeDefinitions(ObjectClassDefinition.REQUIRED);
            ConfigurationImpl config = (ConfigurationImpl) configAdmin.createFactoryConfig(pid, loc); 
            // create configuration with data from the OCD and update the storage
            config.setVersion(version, db, persist);
            processAttributeDefinitions(ads, req, config);
            config.setCreatedByCM(db, persist);
        } 
        //if there are attributes specified in the cae statements they will be processed after the OCD ones
        if (ocds != null) {
            for (int i = 0; i < ocds.length; i++) {
            	ConfigurationImpl config = (ConfigurationImpl) configAdmin.createFactoryConfig(pid, loc); 
            	// create configuration with data from the OCD and update the storage
                config.setVersion(version, db, persist);
                // Each instance merges the main OCD with one configuration object; the values of
                // the object take priority.
                processCAE(ocdEx, ocds[i], config);
                config.setCreatedByCM(db, persist);
            }
        } 
        ConfigActivator.log.info(NLS.fmt("[CM] Initial configuration data of PID: {0}  has been processed.", pid));
    }

    /**
     * This method updates a configuration with the default values of the main and the additional OCD.
     * @param mainOcd the main object class definition
     * @param addOcd the additional object class definition
     * @param config the configuration to be updated
     */
    private void processCAE(ObjectClassDefinition mainOcd, ObjectClassDefinition addOcd, 
            Configuration config) {
        try {
            AttributeDefinition[] mainAds = mainOcd.getAttributeDefinitions(ObjectClassDefinition.REQUIRED);
            AttributeDefinition[] addAds = addOcd.getAttributeDefinitions(ObjectClassDefinition.REQUIRED);
            // The capacity is sized from the required attributes only (none when the OCD declares
            // no required ones); the table grows as optional ones are added.
            Hashtable dic = new Hashtable((mainAds == null) ? 0 : mainAds.length, 1);
            // Required attributes are passed true, so the "load" modifier cannot exclude them.
            if (mainAds != null) processAE(mainAds, addAds, dic, true);
            addAds = addOcd.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL);
            mainAds = mainOcd.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL);
            // Optional attributes obey the "load" modifier.
            if (mainAds != null) processAE(mainAds, addAds, dic, false);
            config.update(dic);
        } catch (IOException e) {
        	ConfigActivator.log.error("[CM] Error while loading initial configuration to CM.", e);
        }
    }

    /**
     * Fills dic from mainAds, taking the default value of the matching addAds entry when one
     * exists. IDs are compared without regard to case, but the ID of the addAds entry becomes the
     * key.
     */
    private void processAE(AttributeDefinition[] mainAds, AttributeDefinition[] addAds,
            Hashtable dic, boolean toLoadRes) {
        for (int i = 0; i < mainAds.length; i++) {
            int pos = 0;
            if (addAds != null) {
                for (pos = 0; pos < addAds.length; pos++) {
                    if (addAds[pos].getID().equalsIgnoreCase(mainAds[i].getID())) {
                        if (toLoad((AttributeDefinitionEx) addAds[pos], toLoadRes)) {
                            if (addAds[pos].getDefaultValue() != null) { // there is a default value
                                try {                               // then insert it to CM
                                    dic.put(addAds[pos].getID(), Util.getRealObject(addAds[pos].getDefaultValue(), 
                                            mainAds[i].getCardinality(), mainAds[i].getType(), null));
                                } catch (Exception be) {
                                	ConfigActivator.log.error(NLS.fmt("[CM] Error while loading initial configuration to CM. Problem at attribute: {0}", addAds[pos].getID()), be);
                                }
                            }
                        }
                        // Stopping here keeps pos below addAds.length, which marks a match.
                        break;
                    }
                }
            }
            // pos equal to the length means no entry in addAds matched, so the default value from
            // mainAds is used.
            if (addAds == null || pos == addAds.length) { //- the attribute is not described in the add OCD
                if (toLoad((AttributeDefinitionEx) mainAds[i], toLoadRes)) {
                    if (mainAds[i].getDefaultValue() != null) { // there is a default value
                        try {                                  // then insert it to CM
                            dic.put(mainAds[i].getID(), Util.getRealObject(mainAds[i].getDefaultValue(), 
                                    mainAds[i].getCardinality(), mainAds[i].getType(), null));
                        } catch (Exception be) {
                        	ConfigActivator.log.error(NLS.fmt("[CM] Error while loading initial configuration to CM. Problem at attribute: {0}", mainAds[i].getID()), be);
                        }
                    }
                }
            }
        }
    }

    /**
     * toLoadRes true forces loading, as for required attributes; otherwise only a "load" modifier
     * equal to "false", in any case, excludes the attribute.
     */
    private static boolean toLoad(AttributeDefinitionEx ad, boolean toLoadRes) {
        if (!toLoadRes) {
            if ("false".equalsIgnoreCase(ad.getModifier("load"))) return false;
        }
        return true;
    }

    /**
     * This method checks if the default values of the current OCD shall be loaded.
     * @param ocdEx the current OCD
     * @return true if these values shall be loaded, false if the "load" modifier has false value
     */
    private static boolean toLoad(ObjectClassDefinitionEx ocdEx) {
        // Only the value "false", in any case, disables loading; a missing modifier means the
        // values are loaded.
        if ("false".equalsIgnoreCase(ocdEx.getModifier("load"))) return false;
        return true;
    }

    /**
     * This method checks if the current attribute definition is required.
     * @param ad the attribute definition to be checked
     * @param reqAds the set of the attributes definitions which are marked as required
     * @return true if this attribute is required, otherwise false
     */
    private static boolean isRequired(AttributeDefinition ad, AttributeDefinition[] reqAds) {
        // With no required list, every attribute counts as optional.
        if (reqAds == null) return false;
        for (int i = 0; i < reqAds.length; i++) {
            if (ad.getID().equals(reqAds[i].getID())) return true;
        }
        return false;
    }

    /**
     * This method updates the configuration with the passed attribute definition.
     * @param ads the array of attribute definitions
     * @param reqAds the array of required attribute definitions
     * @param config the configuration to be updated
     */
    private void processAttributeDefinitions(AttributeDefinition[] ads, AttributeDefinition[] reqAds,
            Configuration config) {
        try {
            // No attribute definitions means no update() call, so the configuration is left
            // without properties.
            if (ads == null) return;

            Hashtable dic = new Hashtable(ads.length, 1);
            for (int i = 0; i < ads.length; i++) {
                // A required attribute is loaded even when its "load" modifier is "false".
                if (toLoad((AttributeDefinitionEx) ads[i], isRequired(ads[i], reqAds))) {
                    if (ads[i].getDefaultValue() != null) { // there is a default value
                        try {                               // then insert it to CM
                            dic.put(ads[i].getID(), Util.getRealObject(ads[i].getDefaultValue(), 
                                    ads[i].getCardinality(), ads[i].getType(), null));
                        } catch (Exception be) {
                        	ConfigActivator.log.error(NLS.fmt("[CM] Error while loading initial configuration to CM. Problem at attribute: {0}", ads[i].getID()), be);
                        }
                    }
                }
            }
            config.update(dic);
        } catch (IOException e) {
        	ConfigActivator.log.error("[CM] Error while loading initial configuration to CM.", e);
        }
    }

    /**
     * This method is used to retrieve the default configuration created by the InitialConfigurationLoader.
     * @param pid the pid of the configuration
     * @param meta the MetaTypeProviderExtern used to get the default values
     * @return the default configuration as a dictionary
     */
    public Dictionary getDefaultConfiguration(String pid, MetaTypeProviderExtern meta) {
        // A non-extended OCD fails the cast with ClassCastException, while a null OCD passes the
        // cast and reaches the check below.
        ObjectClassDefinitionEx ocdEx = (ObjectClassDefinitionEx) ((MetaTypeProvider)meta)
                .getObjectClassDefinition(pid, null);
        if (ocdEx == null) {
            throw new IllegalArgumentException(new StringBuffer()
                    .append("Missing OCD for PID {0}").append(pid)
                    .toString());
        }
        AttributeDefinition[] ads = ocdEx.getAttributeDefinitions(ObjectClassDefinition.ALL);
        AttributeDefinition[] req = ocdEx.getAttributeDefinitions(ObjectClassDefinition.REQUIRED);
        
        // Unlike processAttributeDefinitions(), a conversion error here is passed to the caller
        // rather than logged.
        Hashtable dic = new Hashtable(ads.length, 1);
        
        for (int i = 0; i < ads.length; i++) {
            if (toLoad((AttributeDefinitionEx) ads[i], isRequired(ads[i], req))) {
                if (ads[i].getDefaultValue() != null) { // there is a default value
                    dic.put(ads[i].getID(), Util.getRealObject(ads[i].getDefaultValue(), 
                                                               ads[i].getCardinality(), ads[i].getType(), null));
                }
            }
        }
        return dic;
    }
}
