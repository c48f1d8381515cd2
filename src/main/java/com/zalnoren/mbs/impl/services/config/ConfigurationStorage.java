package com.zalnoren.mbs.impl.services.config;

import com.zalnoren.mbs.services.config.cm.CMDictionary;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * This class manages the ConfigurationAdmin database. It loads the stored
 * configurations and does all operations in the database.
 * Note: Configuration object is not stored to the database as
 * an object. Its fields are stored separately in the appropriate database nodes.
 * @see com.zalnoren.mbs.services.db.DBNode DBNode
 * @see ConfigurationAdminImpl ConfigurationAdminImpl
 *
 */
public class ConfigurationStorage implements ServiceListener {
	// The location name for null records
	public static final String NULL_LOC = "NULL";

	// Fixed names for the data nodes (in the database)
	private static final String CONFIG = "C";
	/**
	 * Node names below form the database tree: BIDS/<location>/<pid>/C/{STATE,PROPS}, and for
	 * factories BIDS/<location>/<fPid>/PIDS/<pid>/C/...; renaming any of them orphans existing
	 * stored data.
	 */
	private static final String STATE = "STATE";
	private static final String FW_STATE = "FWSTATE";
	private static final String PROPS = "PROPS";
	private static final String BIDS = "BIDS";
	private static final String PIDS = "PIDS";

	/**
	 * Path of the node holding the next free generated-pid counter, stored as a Long with type 8.
	 */
	static final String[] CM_NEXT_ID = new String[] {"CM_NEXT_ID"};
	long nextId = 0;

	/**
	 * Generated pids are this prefix plus the counter, e.g. counter 7 gives "CM_GENERATED_PID_7"
	 * and leaves 8 stored as the next id.
	 */
	private final static String GEN_PID = "CM_GENERATED_PID_";
	// reference to the BundleContext
	private BundleContext bc;
	// reference to the DB Manager service
	private ServiceReference dbManRef;
	// reference to the DB Manager service
	DBManager dbMan;
	//reference to the MBS database
	DB db;
	/**
	 * Hashtable of all loaded Configurations. The key is Configuration PID.
	 */
	public static Hashtable configs;
	/**
	 * Hashtable of Vectors with the loaded Factory Configurations.
	 * The key is fPid.
	 */
	public static Hashtable configsF;
	// the log
	private Log log;
	// set when the storage utils are created
	public boolean inited = false;
	// The utils for the storage
	protected StorageUtils utils;

	// whether CM configuration file exists
	boolean fileExists;
	// the size of CM configuration file
	long fileSize;
	private static final String CUSTOM_DB_NAME = "config";

	/**
	 * Evaluated during field initialisation, before the constructor assigns bc, so the lookup runs
	 * with a null context.
	 */
	private boolean notEmptyStorage = PropertyUtils.getProperty(bc, "mbs.storage.empty", null) == null;

	/**
	 * Creates a new ConfigurationStorage
	 * @param bc current framework BundleContext
	 */
	public ConfigurationStorage(BundleContext bc) {
		this.bc = bc;
		log = ConfigActivator.log;
		//get DB manager
		dbManRef = bc.getServiceReference(DBManager.class.getName());
		try {
			//get DB manager
			dbMan = (DBManager) bc.getService(dbManRef);
			// Either variant opens the custom DB named CUSTOM_DB_NAME; the first form passes an
			// explicit data file of this bundle as its location.
			db = ConfigActivator.storeDBinDataRootDir ?  //get CM custom DB
				dbMan.getCustomDB(CUSTOM_DB_NAME, ConfigurationAdminImpl.bc.getDataFile(CUSTOM_DB_NAME)// save in the framework root dir
			) : dbMan.getCustomDB(CUSTOM_DB_NAME); // save in the framework root/data dir

		}
		catch (Throwable e) {
			// A failure leaves db null; operations then fail through checkDB until a DBManager
			// registration supplies one via serviceChanged.
			log.error("[CONFIG ERROR] Could not get custom DB!",e);
		}

		//register ServiceListener for DB managers
		try {
			// Listener is added after the lookup, so a DBManager registered later can still supply
			// the database.
			bc.addServiceListener(this,
				"("+Constants.OBJECTCLASS+"="+DBManager.class.getName()+")");
		} catch (InvalidSyntaxException err) {}

		configs = new Hashtable(10, 0.8f);
		configsF = new Hashtable(5, 0.8f);
		// The "CM" data file acts as a marker: one byte means configurations exist, empty means
		// none. Its state is cached so markConfigFile writes only on change.
		File dataFile = bc.getDataFile(ConfigActivator.configMarkFile);
		fileExists = dataFile.exists();
		fileSize = dataFile.length();
	}

	/**
	 * Initialization.
	 */
	protected void init() {
		if (utils == null) {
			// create the utils
			utils = new StorageUtils();
			// set the init flag to true
			inited = true;
		}
	}

	/**
	 * Mark configuration file.
	 * @param mark if the file should be marked or not.
	 */
	protected void markConfigFile(boolean mark) {
		// Rewrites the marker only when its cached state differs from the requested one, or when
		// the file is missing.
		if(mark) {
			if(!fileExists || fileSize == 0) {
				createFile(bc.getDataFile(ConfigActivator.configMarkFile), true);
			}
		} else {
			if(!fileExists || fileSize != 0) {
				createFile(bc.getDataFile(ConfigActivator.configMarkFile), false);
			}
		}
	}

	/**
	 * Truncates the file, then writes a single byte when marking; the cached size is updated only
	 * after a successful close.
	 */
	private void createFile(File file, boolean mark) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			if(mark) {
				fos.write(new byte[] {1});
			}
		} catch (Exception e){
			log.error("Error while marking config file",e);
		} finally {
			if(fos!= null) {
				try {
					fos.close();
					if(!fileExists) {
						fileExists = true;
					}
					fileSize = mark ? 1 : 0;
				} catch (Exception e) {
					log.error("Error while marking config file",e);
				}
			}
		}
	}

	/**
	 * Load from the database. All CM data is loaded in the runtime objects
	 * @throws IOException if load fails
	 */
	public void load() throws IOException{
		// Fails with IOException when no database is available; everything below runs under the DB
		// lock, released in finally.
		DB db = checkDB();
		boolean flush = false;
		db.lock();
		Vector removeFactoryConfigs = new Vector(3);
		try {
			DBNode nextIdNode = db.getNode(CM_NEXT_ID);
			boolean rescan = true;
			if (nextIdNode.isValid()) {
				// A counter node of any other type than Long (8) forces a rescan of generated pids
				// to rebuild nextId.
				rescan = nextIdNode.getType() != 8;
				if (!rescan) {
					nextId = ((Long) nextIdNode.getValue()).longValue();
				}
				// Each child of BIDS is a bundle location; a Long value on it is the installed
				// bundle id, the "NULL" location stands for a null location.
				DBNode fileBase = db.getNode(new String[]{BIDS}), location, pid;
				// go through all bundle locations
				for (location = fileBase.firstChild();
				location != null;
				location = location.next()) {
					String loc = location.getName();
					Bundle bundle = null;
					if (loc.equals(NULL_LOC)) {
						loc = null;
					} else if (location.getType() == 8){
						long bID = ((Long) location.getValue()).longValue();
						bundle = bc.getBundle(bID);
					}
					// go through all Configurations for the location
					DBNode prevPid = null;
					for (pid = location.firstChild();
					pid != null;
					) {
						// loadConfig deletes nodes it cannot load, so iteration restarts from the
						// previous good sibling (or the first child) instead of calling next() on
						// a deleted node.
						if (loadConfig(pid, loc, bundle, null, rescan, removeFactoryConfigs)) {
							prevPid = pid;
							pid = pid.next();
						}
						else {
							pid = (prevPid != null) ? prevPid.next() : location.firstChild();
						}
					}
				}
				// Bound configurations whose bundle is absent are marked NO_BIND and unbound here,
				// after iteration, so the tree is not modified while being walked.
				for (int j = 0; j < removeFactoryConfigs.size(); j++) {
					ConfigurationImpl cfgImpl = (ConfigurationImpl) removeFactoryConfigs.elementAt(j);
					cfgImpl.state = ConfigurationImpl.NO_BIND;
					cfgImpl.setLocation(null, true, true, db, false);
					flush = true;
				}
				// With a valid counter no rescan result needs saving; the finally block still
				// saves if orphaned configurations were unbound.
				if (!rescan) {
					markConfigFile(configs.size()> 0);
					return;
				} else {
					// Persists the counter recomputed by the rescan as the highest generated
					// suffix plus one.
					nextIdNode.setValue(new Long(nextId), 8);
				}
			} else {
				// A fresh database gets the NULL location node and the counter initialised to the
				// current nextId.
				db.setValue(new String[] {BIDS, NULL_LOC}, null, (byte) 0);
				db.setValue(CM_NEXT_ID, new Long(nextId), (byte) 8);
				flush = true;
			}

			markConfigFile(configs.size()> 0);

		} finally {
			// If db modifications were made, perform save operation.
			if(flush && ConfigActivator.flushDB) {
				db.save();
			}

			// Unlock db.
			db.unlock();
		}
	}

	/**
	 * Loads the Configuration with the passed pid
	 * for the passed bundle location
	 * @param pid base node for the Configuration
	 * @param location the bundle location
	 * @param bundle the bundle. null if the bundle doesn't exist or the location is static
	 * @param fPid used in Factory Configurations only to load the properties
	 * @param rescan whether generated pids should be scanned for the next free id
	 * @param removeFactoryConfigs collects bound Configurations without a bundle
	 * @return true if the config was successfully loaded
	 */
	private boolean loadConfig(DBNode pid, String location, Bundle bundle, String fPid, boolean rescan, Vector removeFactoryConfigs) {
		// Returns false after deleting an unreadable pid node, which tells load to restart its
		// iteration; for a bound pid with an existing bundle the pid is handed to the initial
		// loader again.
		String spid = null;
		Exception ex = null;
		invalid: try {
			spid = pid.getName();
			String ver = null;
			// Pid node value is the version: type 2 carries a string, type 0 none; any other type
			// is treated as corruption.
			switch (pid.getType()) {
			case 2 : {
				ver = (String) pid.getValue();
				if(ConfigurationImpl.NULL_VER.equals(ver))
					ver = ConfigurationImpl.NULL_VER;
				break;
			}
			case 0 : {
				break;
			}
			default : {
				// unexpected node type - the stored data is corrupted
				break invalid;
			}
			}

			// A top-level pid with a PIDS child is a factory: each factory member is loaded with
			// this name as fPid. A pid without children has nothing to load.
			if(fPid == null) {
				DBNode members = pid.find(PIDS);
				if (members != null) {
					// The next sibling is taken first, since loadConfig deletes a member it
					// cannot load.
					DBNode next;
					for (pid = members.firstChild(); pid != null; pid = next) {
						next = pid.next();
						// load fPid's configurations for the current location
						loadConfig(pid, location, bundle, spid, rescan, removeFactoryConfigs);
					}
					return true;
				} else if(pid.firstChild() == null) {
					return true;
				}
			} else if (rescan && spid.startsWith(GEN_PID)) {
				try {
					long idx = Long.parseLong(spid.substring(GEN_PID.length()))+1;
					if (idx > nextId) {
						nextId = idx;
					}
				} catch (NumberFormatException e) { }
			}

			DBNode config = pid.firstChild();
			DBNode props = config.find(PROPS);
			// Properties must be stored as type 20; anything else deletes and reloads the pid.
			if (props != null && props.getType() != 20) {
				// properties are lost, reload them from the bases.
				break invalid;
			}
			ConfigurationImpl cf;
			DBNode state = config.find(STATE);
			if (fPid != null) {
				cf = new ConfigurationImpl(fPid, ver, spid, location,
					((Integer) state.getValue()).intValue());
				putFactoryConfig(cf);
			} else {
				cf = new ConfigurationImpl(null, ver, spid, location,
					((Integer) state.getValue()).intValue());
			}
			// The config node holds Integer 1 when the configuration was created through CM
			// itself.
			cf.createdByCM = config.getType()== 4 && config.getIntValue() == 1;
			configs.put(cf.pid, cf);
			// IMPLICIT_BIND with no bundle collects the configuration for unbinding after the load
			// walk.
			if (bundle == null && cf.state == ConfigurationImpl.IMPLICIT_BIND) {
				removeFactoryConfigs.addElement(cf);
			}
			return true;
		} catch (Exception ee) {
			ex = ee;
			log.warning("Error while loading configuration!", ex);
			NLS.fmt("PID: {0} from bundle: {1}", spid, location);
		}

		try {
			ConfigActivator.log.error(NLS.fmt(
				"PID configuration not saved correctly: {0}, reloading it", spid), ex);
			pid.delete();
			if (fPid == null && bundle != null)
				ConfigActivator.initialLoader.processPid(spid, bundle,
										location);
		} catch (IOException ee) {
			ConfigActivator.log.error("Error deleting PID", ee);
		}
		return false;
	}

	/**
	 * Receives notification that a service has had a lifecycle change.
	 *
	 * @param ev The ServiceEvent meaning what has happened to the service.
	 * @see org.osgi.framework.ServiceEvent
	 */
	public void serviceChanged(ServiceEvent ev) {
		// Only the first usable DBManager is taken; later registrations are ignored while a
		// database is held.
		ServiceReference servref = ev.getServiceReference();
		// serviceChanged is guaranted to be called only for registered and
		// unregistered events
		// Look for registered DBManagers
		if (ev.getType() == ServiceEvent.REGISTERED) {
			if ((dbManRef != null) && (db != null)) {
				// Service already registered - we don't care about it
				return;
			}
			// set new DBManager and new DB
			synchronized (this) {
				dbManRef = servref;
				try {
					dbMan = (DBManager) bc.getService(dbManRef);
					db = ConfigActivator.storeDBinDataRootDir ?  //get CM custom DB
						dbMan.getCustomDB(CUSTOM_DB_NAME, ConfigurationAdminImpl.bc.getDataFile(CUSTOM_DB_NAME)// save in the framework root dir
					) : dbMan.getCustomDB(CUSTOM_DB_NAME); // save in the framework root/data dir
					// Once the database becomes available the initial loader is started.
					ConfigActivator.initInitialLoader();
				}
				catch (Throwable e) {
					log.error("[CONFIG ERROR] Could not get custom DB!",e);
				}
			}
		} else if (ev.getType() == ServiceEvent.UNREGISTERING) {
			// unregestiring DBManager - if it is the DBManager we use - set it
			// to null
			// Dropping the fields makes checkDB throw until another DBManager registers.
			if (servref.equals(dbManRef)) {
					// Own service has gone - set it to null to handle further
					// registrations
					synchronized (this) {
						dbManRef = null;
						dbMan = null;
						db = null;
					}
				}
		}
	}

	/**
	 * Check if there is valid database reference at disposal
	 * @return Current used database
	 * @throws IOException If there is no database at disposal
	 */
	protected DB checkDB() throws IOException {
		// Local copy so a concurrent unregistration cannot null db between the check and the
		// return.
		DB db = this.db;
		if (db == null) {
			throw new IOException("DB unavailable!");
		}
		return db;
	}

	/**
	 * Adds the Configuration to the Hashtable of FactoryConfigurations.
	 * @param cf the Factory Configuration
	 */
	void putFactoryConfig(ConfigurationImpl cf) {
		// Appends to the vector for the factory pid, creating it on first use; duplicates are not
		// filtered.
		Vector vec = (Vector) configsF.get(cf.fPid);
		if (vec == null) {
			vec = new Vector(10);
		}
		vec.addElement(cf);
		configsF.put(cf.fPid, vec);
	}

	/**
	 * Gets the version for a given pid.
	 * @param bundle bundle location
	 * @param pid configuration pid
	 * @throws IOException if load from the DB fails
	 * @return the corresponding version string
	 */
	protected String getPidVersion(String bundle, String pid) throws IOException {
		DB db = checkDB();
		return (String) db.getValue(
			new String[] {
				BIDS, bundle, pid });
	}

	/* ************************************************************** */
	/* ******************** CMS GLOBAL DATA ************************* */
	/* ************************************************************** */

	/**
	 * Stores the Framework state identifier in the database
	 * @param state Framework state
	 */
	void storeFwState(int state) {
		DB db = this.db;
		if (db == null) {
			log.error("DB unavailable!", null);
			return;
		}
		try {
			db.setValue(new String[] {FW_STATE},
				state);
			if(ConfigActivator.flushDB) {
				db.save();
			}
		} catch (Exception ee) {
			log.error("Error saving Fw state", ee);
		}
	}

	/**
	 * Loads the Framework state identifier from the database
	 * @return Framework state
	 */
	int loadFwState() {
		DB db = this.db;
		if (db == null) {
			log.error("DB unavailable!", null);
			return -1;
		}
		db.lock();
		try {
			DBNode fwState;
			fwState = db.getNode(new String[] {FW_STATE});
			// -1 means no database, no stored state, or a read failure.
			return fwState.isValid() ? ((Integer)fwState.getValue()).intValue() : -1;
		} catch (Exception ee) {
			log.error("Error saving Fw state", ee);
			return -1;
		} finally {
			db.unlock();
		}
	}

	/**
	 * Releases the database and clears the runtime tables.
	 */
	public synchronized void close() {
		// Service reference is released only if held; the listener and runtime tables are always
		// cleared.
		if (dbManRef != null) {
			// release the custom database
			if (dbMan != null) {
				try {
					dbMan.ungetCustomDB(CUSTOM_DB_NAME);
				} catch(IOException e) {
					log.error("[CONFIG ERROR] Error closing DB!", e);
				}
			}
			bc.ungetService(dbManRef);
			dbManRef = null;
			db = null;
			dbMan = null;
		}
		bc.removeServiceListener(this);
		configs.clear();
		configsF.clear();
		ConfigActivator.storageLoaded = false;
	}

	/**
	 * Cleans Configuration data for the pid for the passed location
	 * from the state storage and from the runtime.
	 * @param cfg Configuration to be removed
	 * @param location Required location
	 * @param db the database
	 * @param writeMode passed on when the location of the Configuration is reset
	 * @throws IOException If delete in DB fails
	 */
	void cleanConfig(ConfigurationImpl cfg, String location, DB db, boolean writeMode) throws IOException {
		// Unbound configurations (null location) are never touched.
		if (cfg == null || cfg.location == null) {
			return;
		}
		if (cfg.location.equals(location)) {
			// Unless configured to delete, configurations not created by CM survive uninstall: a
			// bound one (IMPLICIT_BIND) becomes NO_BIND and loses its location.
			if(!ConfigActivator.DELETE_CONFIGURATIONS_ON_UNINSTALL && !cfg.createdByCM) {
				// mark NO_BUNDLE/ORPHANED
				if (cfg.state == ConfigurationImpl.IMPLICIT_BIND) {
					cfg.state = ConfigurationImpl.NO_BIND;
					cfg.setLocation(null, true, true, db, writeMode);
				}
			} else {
				cfg.delete();
			}
		}
	}

	/* ************************************************************** */
	/* **************** STORAGE UTILITIES ************************ */
	/* ************************************************************** */

	/**
	 * The StorageUtils used by the ConfigurationStorage.
	 */
	class StorageUtils {
		/**
		 * Gets the next PID and saves the next free id to the database.
		 * @param db the database
		 * @throws IOException If save to the database fails
		 * @return the generated pid
		 */
		protected String getNextPID(DB db) throws IOException {
			// Counter is persisted immediately after increment so a restart never reuses an issued
			// pid.
			String result = (GEN_PID + nextId);
			Long id = new Long(++nextId);
			db.setValue(CM_NEXT_ID, id, (byte) 8);

			return result;
		}

		/**
		 * Creates CMDictionary object from dictionary stored in the
		 * database to the given Configuration.
		 * @param cfg Configuration
		 * @throws IOException If load from the database fails
		 * @return the created CMDictionary from the stored dictionary
		 * or null if there is no properties stored for the passed Configuration.
		 */
		protected CMDictionary readConfigProperties(ConfigurationImpl cfg)
		throws IOException {
			// load dictionary object from database
			String path[] = null;
			// select path depending on factory config or not
			if (cfg.fPid == null) {
				path =
				new String[] {
					BIDS,
					null,
					cfg.pid,
					CONFIG,
					PROPS };
			} else {
				path =
				new String[] { BIDS,
					null,
					cfg.fPid, PIDS, cfg.pid, CONFIG, PROPS };
			}
			// prepare the path
			path[1] = (cfg.location == null) ? NULL_LOC : cfg.location;
			CMDictionary props = null;
			DB db = checkDB();
			// Returns null rather than an empty dictionary when no properties are stored.
			if (db.isPresent(path)) {
				props = new CMDictionary(0, 1.0f);
				db.getValue(path, props);
			}
			return props;
		}

		/**
		 * Deletes the passed Configuration from the storage.
		 * @param cfg Configuration to be removed
		 * @param writeData whether the data should be removed from the database too
		 * @param db the database
		 * @throws IOException If delete from the database fails
		 */
		protected void deleteConfig(
			ConfigurationImpl cfg,
			boolean writeData,
			DB db)
			throws IOException {
			String path[] = null;
			DBNode node = null;
			if (cfg.fPid != null) {
				// remove config from factories table
				Vector vec = (Vector) configsF.get(cfg.fPid);
				if (vec != null) {
					vec.removeElement(cfg);
					if (vec.size() == 0) {
						configsF.remove(cfg.fPid);
					}
				}
				path =
				new String[] {
					BIDS,
					null,
					cfg.fPid,
					PIDS,
					cfg.pid };
			} else {
				path =
				new String[] { BIDS, null, cfg.pid };
			}
			// Runtime tables are updated even when writeData is false.
			configs.remove(cfg.pid);

			if(writeData) {
				// prepare a nodes path
				path[1] = (cfg.location == null) ? NULL_LOC : cfg.location;
				// find the last data node that is not null and delete it
				// search it (must be very short)
				int dataPathIdx = cfg.fPid == null ? 2 : 4;
				String val = path[dataPathIdx];
				path[dataPathIdx] = null;
				node = db.getNode(path);
				DBNode child;

				//delete the whole config from the bundle
				if(cfg.location != null &&	( (child = node.firstChild()) != null && child.next() == null ) ) {
					//if it is for factory then delete the parent
					if(cfg.fPid != null) {

						node.parent().delete();
					} else {
						node.delete();
					}
				} else {
					path[dataPathIdx] = val;
					db.delete(path);
				}

				cleanConfigData(cfg, db, path);
			}
			markConfigFile(configs.size() > 0);
		}

		/**
		 * Stores the given Configuration to the runtime hashtables and to the database.
		 * @param cfg Configuration
		 * @param db the database
		 * @throws IOException If save to the database fails
		 */
		protected void storeConfig(ConfigurationImpl cfg, DB db) throws IOException {
			// if the Configuration is not in the runtime table put it
			configs.put(cfg.pid, cfg);
			String path[] = null;
			// select path depending on factory config or not
			if (cfg.fPid != null) {
				// put it in the factories table
				ConfigurationStorage.this.putFactoryConfig(cfg);
				path =
				new String[] {
					BIDS,
					null,
					cfg.fPid,
					PIDS,
					cfg.pid,
					CONFIG,
					STATE };
			} else {
				path =
				new String[] {
					BIDS,
					null,
					cfg.pid,
					CONFIG,
					STATE };
			}
			// prepare the path
			path[1] = (cfg.location == null) ? NULL_LOC : cfg.location;
			// store Configuration object fields
			
			db.setValue(path, new Integer(cfg.state), (byte) 4);
			// Any stored configuration marks the marker file as non-empty.
			markConfigFile(true);
		}

		/**
		 * Stores properties for the given
		 * Configuration to the database.
		 * @param cfg Configuration
		 * @throws IOException If save to the database fails
		 */
		protected void storeProperties(ConfigurationImpl cfg) throws IOException {
			// write dictionary object field
			// prepare a path
			String path[] = null;
			// select path depending on factory config or not
			if (cfg.fPid == null) {
				path =
				new String[] { BIDS,
					null,
					cfg.pid,
					CONFIG,
					PROPS };
			} else {
				path =
				new String[] {
					BIDS,
					null,
					cfg.fPid,
					PIDS,
					cfg.pid,
					CONFIG,
					PROPS };
			}
			// proceed with the path if null
			path[1] = (cfg.location == null) ? NULL_LOC : cfg.location;
			// store the props, if they are null - delete them
			DB db = checkDB();
			// Null properties delete the stored PROPS node instead of writing an empty value.
			if (cfg.props != null) {
				db.setValue(
					path,
					cfg.props,
					(byte) 20);
			} else {
				db.delete(path);
			}
			if(ConfigActivator.flushDB) {
				db.save();
			}
		}

		/**
		 * Stores the location field for the passed Configuration.
		 * @param cfg Configuration
		 * @param newL the other bundle location of the move
		 * @param writeLoc if there should be write to the persistent storage
		 * @param writeData if data can be wrttien to the storage
		 * @param db the database
		 * @throws IOException If save to the database fails
		 */
		protected synchronized void storeLocation(
			ConfigurationImpl cfg,
			String newL,
			boolean writeLoc,
			boolean writeData,
			DB db)
			throws IOException {
			String[] path, mpath;
			// prepare a path
			if (cfg.fPid == null) {
				path =
				new String[] {
					BIDS,
					null,
					null,
					null,
					null };
				mpath =
				new String[] {
					BIDS,
					null,
					null };
			} else {
				path =
				new String[] {
					BIDS,
					null,
					null,
					null,
					null,
					null,
					null };
				mpath =
				new String[] {
					BIDS,
					null,
					null,
					null,
					null };
			}
			// write location field
			if (writeLoc) {
  			// proceed with the paths if null
			path[1] = (newL == null) ? NULL_LOC : newL;
			// mpath is the target under the current location; the location node is created first,
			// valued with the bundle id or "not_installed" when no bundle has that location.
			mpath[1] = (cfg.location == null) ? NULL_LOC : cfg.location;
			if (!db.isPresent(mpath)) {
				// store bundle as long - if no such bundle exists - the bundle
				// has not
				// been installed yet - store it as string.
				long bId = cfg.location != null ? getBundleId(cfg.location) : -1;
				if (bId > -1) {
					db.setValue(mpath, new Long(bId), (byte) 8);
				} else {
					db.setValue(mpath, "not_installed", (byte) 2);
				}
			}
			// finish paths
			if (cfg.fPid == null) {
				path[2] = mpath[2] = cfg.pid;
				path[3] = CONFIG;
			} else {
				path[2] = mpath[2] = cfg.fPid;
				mpath[3] = PIDS;
				path[3] = PIDS;
				path[4] = cfg.pid;
			}
			// Target parent must exist before the move.
			if (!db.isPresent(mpath)) {
				db.setValue(mpath, null, (byte) 0);
			}
			// MOVE	
			db.move(path, mpath);
			}
			// write other Configuration object fields
			if(writeData) {
				path[1] = (cfg.location == null) ? NULL_LOC : cfg.location;
				if (!writeLoc) {
					if (cfg.fPid == null) {
						path[2] = cfg.pid;
						path[3] = CONFIG;
					} else {
						path[2] = cfg.fPid;
						path[3] = PIDS;
						path[4] = cfg.pid;
						path[5] = CONFIG;
					}
				}
				if(cfg.fPid != null) {
					// For factory paths CONFIG sits at index 5; for plain paths index 3 was
					// already set, and the last element becomes STATE.
					path[5] = CONFIG;
				}
				path[path.length-1] = STATE;
				db.setValue(path, new Integer(cfg.state), (byte) 4);
			}
			// clean old data if the location is updated
			// clean old paths
			if (writeLoc) {
				// After the move, the old location given by newL is cleaned of empty leftovers.
				path[1] = (newL == null) ? NULL_LOC : newL;
				cleanConfigData(cfg, db, path);
			}
			if(ConfigActivator.flushDB) {
				// and apply modification if any
				db.save();
			}
		}

		// public interface
		/**
		 * Returns the bundle id for the specified location.
		 * @param location bundle location
		 * @return the id of a bundle with the given location or -1 if such bundle is not present
		 */
		public long getBundleId(String location) {
			// Linear scan over installed bundles; the first matching location wins.
			Bundle[] bundles = ConfigurationAdminImpl.bc.getBundles();
			for (int i = 0; i < bundles.length; i++) {
				if (bundles[i].getLocation().equals(location)) {
					return bundles[i].getBundleId();
				}
			}
			return -1;
		}

		/**
		 * Stores a version for a pid.
		 * @param pid pid to set the version to
		 * @param version version string
		 * @param location bundle location
		 * @param db the database
		 * @throws IOException if save to the database fails
		 */
		protected void setVersion(String pid, String version, String location, DB db) throws IOException {
			String [] path = new String[]{BIDS, null, pid};
			path[1] = location == null ? NULL_LOC : location;
			db.setValue(path, version, (byte) 2);
		}

		/**
		 * Sets the createdByCM flag to true for the specified pid and location
		 * @param pid the pid to be created
		 * @param fPid the factory pid or null
		 * @param location the location
		 * @param db the db
		 */
		protected void setCreatedByCM(String pid, String fPid, String location, DB db) throws IOException {
			String[] path;
			if(fPid != null) {
				path = new String[] {ConfigurationStorage.BIDS,null,fPid,ConfigurationStorage.PIDS,pid, ConfigurationStorage.CONFIG};
			} else {
				path = new String[] {ConfigurationStorage.BIDS,null,pid, ConfigurationStorage.CONFIG};
			}
			path[1] = (location == null) ? NULL_LOC : location;
			db.setValue(path, 1);
		}

		/**
		 * Cleans the data left in the database for the passed Configuration
		 * under the location given in the passed path. Only the first three
		 * elements of the path are used.
		 * @param cfg the passed Configuration.
		 * @param db the database
		 * @param path path to the node to be cleaned
		 * @throws IOException if delete in the database fails
		 */
		private void cleanConfigData(ConfigurationImpl cfg, DB db, String[] path)
		throws IOException {
			// cut the path after the pid
			for (int i =3 ; i < path.length; i++) {
				// Truncates the path after the pid or factory pid, so only location and pid
				// remain.
				path[i] = null;
			}
			// Only acts when the pid node exists and holds no value (type 0).
			if(!db.isPresent(path) || db.getType(path) != 0) {
				return;
			}
			if (cfg.fPid == null) {
				path[2] = null;
				if(db.getType(path) == 2) {
					String[] list = db.list(path, (byte) 2);
					if(list != null && list.length > 1) {
						// delete the specific entry
						path[2] = cfg.pid;
						db.delete(path);
					} else {
						// delete the whole chain
						db.delete(path);
					}
				} else {
					path[2] = cfg.pid;
					db.delete(path);
				}
				//path length is suitable to delete the whole config subtree only
			} else {
				//rem PIDS
				path[3] = PIDS;
				path[4] = null;
				String[] list = db.list(path, (byte) 2);
				//if there are no more factory pid's we can delete the subtree
				if(list == null || list.length == 0 ) {
					path[3] = null;
					//delete the whole config subtree
					//if this is the factory pid is the pid
					path[2] = null;
					if(db.getType(path) == 2) {
						db.delete(path);
					} else {
						path[2] = cfg.fPid;
						//delete the whole factory subtree when there are no more configs
						path[3] = null;
						if(db.getType(path) == 0) {
							db.delete(path);
						} else {
							path[3] = PIDS;
							db.delete(path);
						}
					}
				}
			}

		}

		/**
		 * List the pids for the given bundle location
		 * @param location the location to list for
		 * @param db the db
		 * @return the pids or null if such location does not exist
		 * @throws IOException if an error occurs
		 */
		public String[] getBundlePids(String location, DB db) throws IOException {
			String[] paths = { BIDS, location };
			return db.list(paths, (byte) 2);
		}

		/**
		 * Stores a bundle with the given location in the database for the given id
		 * @param location the bundle location
		 * @param id the bundle id
		 * @param db the database
		 * @throws IOException if an I/O error occurs
		 */
		public void storeBundle(String location, long id, DB db) throws IOException {
			String[] paths = { BIDS, location };
			db.setValue(paths, new Long(id), (byte) 8);
		}

		/**
		 * Delete the bundle node for the given location if it has no pids
		 * @param location the bundle location
		 * @param db the db
		 * @throws IOException if an error occurs
		 */
		public void deleteBundle(String location, DB db) throws IOException {
			String[] paths = { BIDS, location };
			DBNode dbn = db.getNode(paths);
			// Bundle nodes that still have pid children are kept.
			if(dbn != null && dbn.isValid() && dbn.firstChild() == null) {
				db.delete(paths);
			}
		}

		/**
		 * Cleans all cm configuration data for the specified bundle location
		 * and deletes all of its children
		 * @param location the location
		 * @throws IOException if an error occurs
		 */
		public void cleanBundleData(String location) throws IOException {
			DB db = checkDB();
			String[] pids = getBundlePids(location, db);
			if(pids != null && pids.length > 0) {
				for(int i=0; i<pids.length; i++) {
					cleanPid(pids[i], location, db, false);
				}
			}
			deleteBundle(location, db);
			
			if(ConfigActivator.flushDB) {
				db.save();
			}
		}

		/**
		 * Clean data for the specified pid
		 * @param pid the pid
		 * @param location the location
		 * @param db the db
		 * @param save whether to save the db
		 * @throws IOException if an exception occurs
		 */
		public void cleanPid(String pid, String location, DB db, boolean save) throws IOException {
			ConfigurationImpl c = (ConfigurationImpl) configs.get(pid);
			if(c == null) {
				Vector v = (Vector) configsF.get(pid);
				if (v != null) {
					// Copies the vector because cleanConfig may remove entries from it while
					// iterating.
					ConfigurationImpl[] members = new ConfigurationImpl[v.size()];
					v.copyInto(members);
					for (int i=0; i<members.length ; i++) {
						cleanConfig(members[i], location, db, save);
					}
				}
			} else {
				cleanConfig(c, location, db, save);
			}
		}
	}
}
