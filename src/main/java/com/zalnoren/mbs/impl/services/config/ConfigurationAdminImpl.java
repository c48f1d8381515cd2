package com.zalnoren.mbs.impl.services.config;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * ConfigurationAdminImpl is an implementation of the <code>ConfigurationAdmin</code> service.
 *
 * @see org.osgi.service.cm.ConfigurationAdmin
 */
public class ConfigurationAdminImpl implements ConfigurationAdmin{

    /** The bundle context used for filters and service lookups. */
    public static BundleContext bc;

    /** Reference to the configuration storage. */
    static ConfigurationStorage storage;

    /** The location of the owner bundle. */
    private String location;

    /**
     * Crates a new <code>ConfigurationAdminImpl</code>.
     *
     * @param invokingBundle the bundle location of the invoking bundle
     */
    ConfigurationAdminImpl(String invokingBundle){
        this.location = invokingBundle;
    }

    /* (non-Javadoc)
     * @see org.osgi.service.cm.ConfigurationAdmin#createFactoryConfiguration(java.lang.String)
     */
    public Configuration createFactoryConfiguration(String factoryPid)
        throws IOException,
            SecurityException {

        // A null factory PID yields null rather than an exception.
        if(factoryPid == null){
            return null;
        }

        synchronized(storage){
            DB db = storage.checkDB();
            return createFactoryConfiguration0(factoryPid, location, db);
        }
    }

    /**
     * Callers must hold the storage monitor and pass the DB returned by storage.checkDB(). The
     * public overloads and createFactoryConfig do both.
     */
    static Configuration createFactoryConfiguration0(String factoryPid, String location,
            DB db) throws IOException {

        if(!storage.inited){
            storage.init();
        }

        String pid = storage.utils.getNextPID(db);
        // A generated PID may already be taken by an existing configuration, so new PIDs are drawn
        // until one is free. A factory configuration therefore never replaces one already in
        // ConfigurationStorage.configs.
        while(ConfigurationStorage.configs.get(pid) != null){
            pid = storage.utils.getNextPID(db);
        }

        ConfigurationImpl ci;
        // With no location, the configuration is created in state NO_BIND and associateLocation
        // tries to bind it to the bundle of the first matching service found. With a location, it
        // is created in state EXPLICIT_BIND with that location.
        if(location == null){
            // create a "bound up" ci and try to associate it with a located service
            ci = new ConfigurationImpl(factoryPid, pid, location, ConfigurationImpl.NO_BIND);
            associateLocation(ci, false, db);
        }
        else{
            // create an "unbound" ci
            ci = new ConfigurationImpl(factoryPid, pid, location, ConfigurationImpl.EXPLICIT_BIND);
        }

        storage.utils.storeConfig(ci, db);
        // db.save() is called only when ConfigActivator.flushDB is set.
        if(ConfigActivator.flushDB){
            db.save();
        }
        return ci;
    }

    /* (non-Javadoc)
     * @see org.osgi.service.cm.ConfigurationAdmin#createFactoryConfiguration(java.lang.String, java.lang.String)
     */
    public Configuration createFactoryConfiguration(String factoryPid, String location)
        throws IOException,
            SecurityException {

        if(factoryPid == null){
            return null;
        }

        synchronized(storage){
            DB db = storage.checkDB();
            return createFactoryConfiguration0(factoryPid, location, db);
        }
    }

    /**
     * Unlike the public overloads, this does not check factoryPid for null.
     */
    Configuration createFactoryConfig(String factoryPid, String location)
            throws IOException,
                SecurityException {

        synchronized(storage){
            DB db = storage.checkDB();
            return createFactoryConfiguration0(factoryPid, location, db);
        }
    }

    /* (non-Javadoc)
     * @see org.osgi.service.cm.ConfigurationAdmin#getConfiguration(java.lang.String, java.lang.String)
     */
    public Configuration getConfiguration(String pid, String locat)
        throws IOException,
            SecurityException {

        if(pid == null){
            return null;
        }

        return getConfig(pid, locat);
    }

    static Configuration getConfig(String pid, String locat) throws IOException {
        ConfigurationImpl ci = (ConfigurationImpl)ConfigurationStorage.configs.get(pid);
        if(ci == null){
            synchronized(storage){
                DB db = storage.checkDB();
                // Another thread may have created the configuration before the lock was taken.
                ci = (ConfigurationImpl)ConfigurationStorage.configs.get(pid);
                if(ci != null){
                    return ci;
                }

                // bind up the ConfigurationImpl object if invoked with (locat == null)
                // otherwise set unique location to the "unbound" ConfigurationImpl
                if(locat == null){
                    ci = new ConfigurationImpl(null, pid, locat, ConfigurationImpl.NO_BIND);
                    associateLocation(ci, false, db);
                }
                else{
                    ci = new ConfigurationImpl(null, pid, locat, ConfigurationImpl.EXPLICIT_BIND);
                }

                // Storage must be initialized before storeConfig is called.
                if(!storage.inited){
                    storage.init();
                }
                storage.utils.storeConfig(ci, db);
                if(ConfigActivator.flushDB){
                    db.save();
                }
            }
        }

        return ci;
    }

    /* (non-Javadoc)
     * @see org.osgi.service.cm.ConfigurationAdmin#getConfiguration(java.lang.String)
     */
    public Configuration getConfiguration(String pid)
        throws IOException,
            SecurityException {

        if(pid == null){
            return null;
        }

        // try if the configuration exists and has this.location as a value of <service.bundleLocation> property
        ConfigurationImpl ci = (ConfigurationImpl)ConfigurationStorage.configs.get(pid);
        // A configuration bound to a different location is returned as it is, without being
        // rebound. Only a missing, unbound, or own-location configuration goes through
        // getConfiguration0.
        if(ci == null || ci.location == null || ci.location.equals(location)){
            ci = getConfiguration0(pid, location, ci);
        }

        return ci;
    }

    /**
     * Returns existing Configuration object or creates new one for the specified configuration PID.
     *
     * @param pid the specified configuration PID
     * @param locat the location of the owner bundle
     * @param ci the existing configuration for the PID, or null if there is none
     * @return the new or the existing configuration found
     *
     * @throws IOException if the persistent storage or storing of the configuration
     *  has failed in some way during this method invocation
     */
    static ConfigurationImpl getConfiguration0(String pid, String locat, ConfigurationImpl ci)
            throws IOException, SecurityException {

        synchronized(storage){
            DB db = storage.checkDB();

            // can be: (ci == null) || (ci.location == null)
            //      or (ci.location.equals(location))
            // Another thread may have created the configuration before the lock was taken; one
            // bound to a different location is then returned as it is.
            if(ci == null){
                ci = (ConfigurationImpl)ConfigurationStorage.configs.get(pid);
            }
            if(ci == null){
                // return "unbound" Configuration object
                ci = new ConfigurationImpl(null, pid, locat, ConfigurationImpl.EXPLICIT_BIND);
                if(!storage.inited){
                    storage.init();
                }
                storage.utils.storeConfig(ci, db);
            }
            else if(ci.location == null){
                // An existing unbound configuration takes state EXPLICIT_BIND and the caller's
                // location.
                ci.state = ConfigurationImpl.EXPLICIT_BIND;
                ci.setLocation(locat, true, true, db, false);
            }

            if(ConfigActivator.flushDB){
                db.save();
            }
            return ci;
        }
    }

    /* (non-Javadoc)
     * @see org.osgi.service.cm.ConfigurationAdmin#listConfigurations(java.lang.String)
     */
    public Configuration[] listConfigurations(String filter)
        throws InvalidSyntaxException,
            IOException {

        Vector results = new Vector(10);

        Filter filterObj = null;
        if(filter != null){
            // The filter is parsed before the storage lock is taken, so InvalidSyntaxException is
            // thrown without holding it.
            filterObj = bc.createFilter(filter);
        }

        synchronized(storage){
            storage.checkDB(); // returns the "config" DB, but we don't need it here
    
            Enumeration iter = ConfigurationStorage.configs.keys();
            while(iter.hasMoreElements()){
                ConfigurationImpl ci = (ConfigurationImpl)ConfigurationStorage.configs.get(iter.nextElement());
    
                ExternalizableDictionary props = ci.props;
                boolean readProps = false;
                // Properties that are not in memory are read here. A configuration whose
                // properties still cannot be read is left out of the result.
                if(props == null){
                    readProps = true;
                    props = ci.readProperties();
                }
                if(props == null){
                    continue;
                }
                try {
                    if(filterObj == null){
                        results.addElement(ci);
                    }
                    else{
                        // the location is matched by the filter as a property
                        if(ci.location != null){
                            // The location is not part of the stored properties. It is put in only
                            // so a filter on service.bundleLocation can match, and is removed
                            // after the match.
                            props.put("service.bundleLocation", ci.location);
                        }
                        if(filterObj.match(props)){
                            results.addElement(ci);
                        }
                    }
                    if(ci.location != null && filterObj != null){
                        // remove the temporarily added location property again
                        props.remove("service.bundleLocation");
                    }
                } catch(SecurityException e){
                    // the configuration is skipped
                } finally {
                    if(readProps){
                        // The storage monitor is already held here, and reentering it is harmless.
                        synchronized(storage){
                            // release the properties that were loaded only for this listing,
                            // so they don't accumulate in memory
                            ci.props = null;
                        }
                    }
                }
            }
    
            // An empty result is returned as null, not as an empty array.
            if(results.size() > 0){
                Configuration[] result = new Configuration[results.size()];
                
                results.copyInto(result);
                return result;
            }
            else{
                return null;
            }
        }
    }

    /**
     * Returns the ConfigurationImpl object for the specified configuration PID.
     * If such there isn't, then null is returned.
     *
     * @param pid the specified configuration PID
     * @return the existing ConfigurationImpl object for the specified configuration PID
     */
    ConfigurationImpl getExistingConfiguration(String pid) throws SecurityException {
        return (ConfigurationImpl)ConfigurationStorage.configs.get(pid);
    }

    /**
     * Associates the Configuration with the first located ManagedService or
     * ManagedServiceFactory whose bundle location passes the location check.
     *
     * @param ci the Configuration object, which should be associated to a located ManagedService or to located ManagedServiceFactory objects.
     * @param setRef is it required to set ServiceReference.
     * @param db the CM data base
     */
    static void associateLocation(ConfigurationImpl ci, boolean setRef, DB db){
        ServiceReference[] refs = searchForService(ci);

        if(refs == null){
            return;
        }

        // Only the first service whose bundle location passes CMEventManager.checkLocation is
        // used. A reference with a null bundle is skipped, as happens for an unregistered service.
        for(int i=0;i < refs.length;i++){
            Bundle ownerBundle = refs[i].getBundle();
            if(ownerBundle != null){
                if(CMEventManager.checkLocation(ci, ownerBundle.getLocation(), false, db, false)){
                    if(setRef){
                        ci.associatedRef = refs[i];
                    }
                    return;
                }
            }
        }
    }

    protected static ServiceReference[] searchForService(ConfigurationImpl ci){
        ServiceReference[] refs = null;
        try {
            String objectClass;
            String filter;
            // A plain configuration is looked up among ManagedServices by its PID. A factory
            // configuration is looked up among ManagedServiceFactories by its factory PID.
            if(ci.fPid == null){
                objectClass = ManagedService.class.getName();
                filter = "(service.pid=" + ci.pid + ')';
            }
            else{
                objectClass = ManagedServiceFactory.class.getName();
                filter = "(service.pid=" + ci.fPid + ')';
            }

            // The PID is put into the filter unescaped. A PID that makes the filter invalid leaves
            // refs null, so no service is found.
            refs = bc.getServiceReferences(objectClass, filter);
        } catch(InvalidSyntaxException e){
            // there is nothing to do here
        }

        // Duplicate registrations are only logged, and all references are still returned.
        if(refs != null && refs.length > 1){
            if(ci.fPid == null){
                ConfigActivator.log.error(NLS.fmt("[CM] Multiple ManagedServices registered with the same service PID: {0}. Will update all of them.", ci.pid), null);
            }
            else{
                ConfigActivator.log.error(NLS.fmt("[CM] Multiple ManagedServiceFactory objects registered with the same service PID: {0}. Will update all of them.", ci.fPid), null);
            }
        }

        return refs;
    }
}
