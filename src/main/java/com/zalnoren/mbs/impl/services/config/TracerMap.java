/*
 * Builds a table that maps integer tracer ids to the message texts they stand for. Each call to
 * getMap fills a new table, keyed in blocks by the component that emits the message: 0 and -256
 * for the bundle and its activator, 1 to 13 for metadata processing, 100 to 116 for start-up
 * timing lines, and 10001 upward for event handling.
 */
package com.zalnoren.mbs.impl.services.config;

import com.zalnoren.util.hash.HashIntObjNS;

public class TracerMap {

  /**
   * A new map is built on every call, so callers never share one instance and changes made by one
   * caller do not reach another.
   */
  public static HashIntObjNS getMap() {
    // The argument 40 equals the number of put calls below; adding an id takes the count beyond
    // it.
    HashIntObjNS map = new HashIntObjNS(40);

    // 0 - a unique tracer id for this bundle
    map.put(  0, "CM");

    // ConfigActivator
    map.put( -256,  "CM Activator");

    // MetaDataManager stuff -- starts from 001
    map.put( 1,  "Processing bundle with id");
    map.put( 2,  "Bundle not processed before. Meta data will be processed");
    map.put( 3,  "Config header to be processed");
    map.put( 4,  "XML resource and pid to be processed");
    map.put( 5,  "Created OCD will be loaded");
    map.put( 6,  "Configuration updated with default properties");
    map.put( 7,  "Factory config header to be processed");
    map.put( 8,  "XML resource and factory pid to be processed");
    map.put( 9,  "Updating configuration with default properties");
    map.put(10,  "Cleaning bundle data");
    map.put(11,  "Bundle has been updated. Will process a brand new pid");
    map.put(12,  "Bundle has been updated. Will process a brand new factory pid");
    map.put(13,  "Bundle has been updated. A pid is no longer supported by the bundle. Related data is deleted.");

    // starts FRom 100
    // ConfigActivator - 100
    map.put( 100,  "[BEGIN - start method] Creating Log instance took");
    map.put( 101,  "Getting Bundle object took");
    map.put( 102,  "Creating ConfigurationStorage Object took");
    map.put( 103,  "Creating ConfigurationAdminImpl took");
    map.put( 104,  "Creating InitialConfigurationLoader took");
    map.put( 105,  "Loading ConfigurationStorage took");
    map.put( 106,  "Creating CMEventManager took");
    // Id 1061 follows 106 in the start-up block but lies far outside the 100 to 116 range, so a
    // new four-digit id near 1000 can clash with it.
    map.put(1061,  "Init CMEventManager took");
    map.put( 107,  "Registering ConfigurationAdmin service took");
    map.put( 109,  "Registering CMRemoteManagerImpl took");
    map.put( 110,  "Checking for existing MetaDataManager took");
    map.put( 111,  "Creating and registering MetaDataManagerListener took");
    map.put( 112,  "Parsing sys property updateTimeout and setting it took");
    map.put( 114,  "Registering ConfigPluggableCommands service took");
    map.put( 115,  "Getting Resource Manager service took");
    map.put( 116,  "[END - start method] ConfigActivator.start() method executed for ");



	// starts from 10 001
    // EventProcessor - 001
    map.put(10001,  "No ServiceReference for Configuration events! event: ");
    map.put(10002,  "ConfigurationEvent redispatched: ");


    // starts FRom 10 003
    // MetaDataListener - 001
    map.put(10003,  "Pid ADDED EVENT: ");
    map.put(10004,  "Processing bundle ");
    map.put(10005,  "Processing pid: ");
    map.put(10006,  "Version  from MDM: ");
    map.put(10007,  "Version  from storage: ");
    map.put(10008,  "MUST BE REALLY PROCESSED: ");
    map.put(10009,  "No pids to process.");


    return map;
  }


  public static HashIntObjNS getStarts() {
    return null;
  }

}
