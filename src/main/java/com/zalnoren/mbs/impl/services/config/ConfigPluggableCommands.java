/*
 * Implements the "config" group of console commands for Configuration Admin configurations. The
 * commands list configurations, read and write property values, create and delete configurations,
 * reprocess initial metatype data, and get or set bundle locations. executeCommand sends each
 * command name or alias to a *Performed method. Each such method parses its String arguments by
 * nulling the entries it consumes in place and counting them in a local "operative" tally, then
 * prints to the given PrintStream. Commands that need metatype data take the initial loader's
 * metadata lock through lock() and release it with unlockMDM() in a finally block. Configurations
 * come from the shared ConfigurationStorage.configs table and from the ConfigurationAdminImpl
 * passed in.
 */
package com.zalnoren.mbs.impl.services.config;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.mbs.services.metatype.AttributeDefinitionEx;
import org.mbs.services.metatype.MetaTypeProviderExtern;
import org.osgi.framework.Bundle;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

public class ConfigPluggableCommands implements PluggableCommands{
	/**
	 * Stays null until executeCommand finds the metatype classes. Methods that need metadata check
	 * it, and its mtUtil, first and print a message when either is missing.
	 */
	InitialConfigurationLoader initialLoader;	
	ConfigurationAdminImpl configAdmin;
	/**
	 * Taken from ConfigActivator.storage when the instance is created. The prinitial and delete -z
	 * paths initialize it on demand under its own monitor before using it.
	 */
	ConfigurationStorage storage = ConfigActivator.storage;
	
	public ConfigPluggableCommands(InitialConfigurationLoader loader, ConfigurationAdminImpl cma){
		initialLoader = loader;
		configAdmin = cma;
	}
	
	/**
	 * Each CommandInfo holds the command name with its alias, a summary, and a flat array that
	 * alternates option syntax with its description. The names given here must match the strings
	 * tested in executeCommand.
	 */
	public CommandInfo[] getCommandsInfo() {
		CommandInfo[] commands = new CommandInfo[8];		
		commands[0] = new CommandInfo(
				new String[]{"list", "ls"},
				"Lists the PIDs of existing configurations. Use options for refined listing.",
				new String[]{
					"[-p], [-P]" , "Shows the PIDs and the properties of the matching configurations",
					"[-f], [-F]" , "Shows the PIDs, of the configurations matching an LDAP filter. " +
							"Possible parameters are LDAP_FILTER [ ID {ID}]. Searches only the configurations " +
							"of the bundles pointed. If no bundle IDs are passed, then all configurations are " +
							"searched.",
					"[ID {ID}]" , "IDs of bundles, whose configurations' PIDs will be listed",
					 "missing" , "Shows a short list of all configurations"
				});
		
		commands[1] = new CommandInfo(
				new String[]{"getvalue", "gv"},
				"Gets property value according to its configuration PID and name.",
				new String[]{
					"[-t], [-T]", "Shows property name, value and class type",
					"[-d], [-D]", "Shows entire description of all properties",
					"[-s], [-S]", "Lists properties, sorted by property key. Valid when all properties " +
							"will be listed and no description option is supplied. Only a PID parameter is required!",
					"PID", "Specifies the PID of the configuration",
					"[NAME {NAME}]", "Specifies property names"
				});
		
		commands[2] = new CommandInfo(
				new String[]{"setvalue", "sv"},
				"Sets new values to a configuration or a set of configurations.",
				new String[]{
					"[-f], [-F]", "Use an LDAP filter to specify the range of configurations, whose properties will be modified. " +
							"First parameter is considered LDAP filter",
					"[FILTER]", "Specifies an LDAP filter for the set operation",
					"PID", "Specifies the PID of the configuration",
					"[KEY VAL {KEY VAL}]", "Key-values to update the configuration with"
				});
		
		commands[3] = new CommandInfo(
				new String[]{"create", "cr"},
				"Creates a new (factory) configuration. " +
						"It is updated with default data. Properties can be passed to overwrite default values.",
				new String[]{
					"[-f], [-F]", "Creates a factory configuration",
					"[-l], [-L]", "Indicates that a location parameter is passed",
					"[-e], [-E]", "Creates a new empty configuration, without using default configuration data for update. " +
							"Configuration can be updated with the properties passed on the command line.",
					"PID | FPID", "Specifies the PID or factory PID of the configuration",
					"[LOCATION]", "Specifies the location of the bundle",
					"[KEY VAL {KEY VAL}]", "Key-values to update the configuration with"
				});
		
		commands[4] = new CommandInfo(
				new String[]{"delete", "del"},
				"Deletes one or more configurations.",
				new String[]{
					"[-f], [-F]", "Use an LDAP filter to specify the range of configurations to be deleted. " +
							"The other parameter is considered LDAP filter",
					"[-z], [-Z]", "Deletes \"zombie\" configurations: which have not bound to a bundle since their " +
							"last bundle-association was uninstalled. When using this option other options and parameters are ignored.",
					"[FILTER]", "Specifies an LDAP filter",
					"[PID {PID}]", "Specifies the PIDs which will be deleted"
				});
		
		commands[5] = new CommandInfo(
				new String[]{"prinitial", "pr"},
				"Processes initial data from bundle configuration XML. " +
						"Data previously connected with this PID is overwritten.",
				new String[]{
					"PID [{PID}]", "Specifies the PIDs which will be processed",
					"-a", "ALL. Specifies that all PIDs will be processed"
				});
		
		commands[6] = new CommandInfo(
				new String[]{"setlocation", "sl"},
				"Sets location to a configuration.",
				new String[]{
					"PID LOC [{PID LOC}]", "Specifies the PID and location to set"
				});
		
		commands[7] = new CommandInfo(
				new String[]{"getlocation", "gl"},
				"Gets the location of one or more configurations.",
				new String[]{
					"[PID {PID}]", "Specifies the configuration PID"
				});
		
		return commands;
	}

	public String getGroupName() {
		return "config";
	}	
	
	/**
	 * Static, so once the metatype class resolves, every instance reuses it and skips the lookup.
	 */
	static Class metaDataManagerClass;
	
	public void executeCommand(String command, String[] parameters,
			PrintStream out) {
		// The initial loader is created lazily, once the metatype classes can be loaded
		if(initialLoader==null) {
			// found stays false when classForName throws, because the catch swallows it.
			// initialLoader then remains null and commands that depend on metadata report the
			// service as unavailable.
			boolean found = false;
			try {
				if (metaDataManagerClass == null)
					metaDataManagerClass = classForName("org.mbs.services.metatype.MetaDataManager");
				
				// Dereferencing the cached class means a null value lands in the catch instead of
				// setting found.
				metaDataManagerClass.getName();
				found = true;
			} catch (Throwable e) {}
			if(found) {				
				// ConfigActivator builds the shared loader, and this instance keeps the reference
				// so later commands skip this block.
				ConfigActivator.initInitialLoader();
				initialLoader = ConfigActivator.initialLoader;
			}
		}
		
		// Any Throwable from a command is logged through ConfigActivator.log rather than printed
		// to out. The console user sees only the output produced before the failure.
		try{
			if (command.equals("list") || command.equals("ls")){
				listPerformed(parameters, out);
			} else if (command.equals("getvalue") || command.equals("gv")){
				getValuePerformed(parameters, out);
			} else if (command.equals("setvalue") || command.equals("sv")){
				setValuePerformed(parameters, out);
			} else if (command.equals("create") || command.equals("cr")){
				createPerformed(parameters, out);
			} else if (command.equals("prinitial") || command.equals("pr")){
				prinitialPerformed(parameters, out);
			} else if (command.equals("delete") || command.equals("del")){
				deletePerformed(parameters, out);
			} else if (command.equals("setlocation") || command.equals("sl")){
				setLocationPerformed(parameters, out);
			} else if (command.equals("getlocation") || command.equals("gl")){
				getLocationPerformed(parameters, out);
			} else {
				out.println("No such command: " + command);
			}
		} catch(Throwable t){
			ConfigActivator.log.error(NLS.fmt("[CM] Error while executing command {0}", command), t);
		}
	}
	
	/**
	 * Arguments are consumed as PID-location pairs, and the literal string "null" clears the
	 * location. Example: "sl a.pid file:x.jar b.pid null" binds a.pid to file:x.jar and unbinds
	 * b.pid.
	 */
	private void setLocationPerformed(String[] args, PrintStream out){
		if (args == null || args.length < 2){
			out.println("setlocation command needs at least one PID-location pair of paramters.");
			return;
		}
		if (args.length % 2 != 0){
			out.println("setlocation command accepts an even number of parameters.");
			return;
		}
		for (int i = 0; i < args.length; i++){
			Configuration config = configAdmin.getExistingConfiguration(args[i]);
			if (config != null){
				// Moves the index onto the location, so the loop's own increment lands on the next
				// PID.
				i++;
				config.setBundleLocation(args[i].equals("null") ? null : args[i]);
				out.println("Location successfully set.");
			} else {
				out.println(NLS.fmt("No configuration with PID {0}", args[i]));
			}
		}
	}
		
	/**
	 * With no arguments, every stored configuration is printed; otherwise only the named PIDs are.
	 * In the named case the header is printed once, before the first PID that exists. PIDs use a
	 * 30-character column and locations a 50-character column.
	 */
	private void getLocationPerformed(String[] args, PrintStream out){
		if (args == null || args.length == 0){
			Enumeration configs = ConfigurationStorage.configs.elements();
			out.println("PID                           Location");
			printDivider(out);
			while (configs.hasMoreElements()){
				ConfigurationImpl current = (ConfigurationImpl) configs.nextElement();
				out.print(current.pid);
				// The value returned by printSpaces is handed to fillColumn for the location
				// column.
				int size = PCommandsUtils.printSpaces(out, 30, current.pid.length());
				String location = current.getBundleLocation();
				if (location != null){
					PCommandsUtils.fillColumn(out, 50, location, size);
				} else {
					// An unbound configuration prints an empty location column and then the line
					// break.
					PCommandsUtils.printSpaces(out, 50, 0);
					out.println();
				}
			}			
		} else {
			boolean first = true;
			for (int i = 0; i < args.length; i++){
				Configuration config = configAdmin.getExistingConfiguration(args[i]);
				if (config != null){
					if (first){
						out.println("PID                           Location");
						printDivider(out);
						first = false;
					}
					out.print(args[i]);
					int size = PCommandsUtils.printSpaces(out, 30, args[i].length());
					String location = config.getBundleLocation();
					if (location != null){
						PCommandsUtils.fillColumn(out, 50, location, size);
					} else {
						PCommandsUtils.printSpaces(out, 50, 0);
						out.println();
					}
				} else {
					out.println(NLS.fmt("No configuration with PID {0}", args[i]));
				}
			}
		}		
	}	
	
	/**
	 * Needs the metatype service and at least one argument. "-a" anywhere among the arguments
	 * switches to reprocessing every stored configuration, and the other arguments are then
	 * ignored.
	 */
	private void prinitialPerformed(String[] args, PrintStream out){
		if (initialLoader == null || initialLoader.mtUtil == null){
			out.println("MetatypeProvider service is not available. Cannot execute the command!");
			return;
		}
		if (args == null || args.length == 0){
			out.println("prinitial command needs at least one PID parameter!");
			return;
		}
		try {
			// lock() takes the metadata lock even when it returns false, which is why the call
			// sits inside the try whose finally releases it.
			if (!lock(out))
				return;
			boolean allRecords = false;
			for (int i = 0; i < args.length; i++){
				if (args[i].equalsIgnoreCase("-a")){
					allRecords = true;
					break;
				}
			}
			if (allRecords){
				Enumeration configs = ConfigurationStorage.configs.elements();
				while (configs.hasMoreElements()){
					ConfigurationImpl current = (ConfigurationImpl) configs.nextElement();
					// A factory instance is reprocessed through its factory PID, so that PID is
					// handled once for each of its instances.
					if (current.fPid != null){
						prinitialPerformed(current.fPid, out);
					} else if (current.pid != null){
						prinitialPerformed(current.pid, out);
					}
				}				
			} else {
				for (int i = 0; i < args.length; i++){
					prinitialPerformed(args[i], out);
				}
			}
		} finally {
			initialLoader.unlockMDM();
		}
	}	
	
	/**
	 * Reprocesses one PID. It finds the bundle that provides the PID's metadata and erases stored
	 * data for the PID at that bundle's location. It then feeds the provider back through the
	 * loader as either a factory PID or a plain PID.
	 */
	private void prinitialPerformed(String pid, PrintStream out){
		try {
			long id = initialLoader.mdManager.getProvidingBundle(pid);
			// -1 from getProvidingBundle means no bundle provides metadata for this PID.
			if (id == -1){
				out.print("There's no meta data, related to this PID: ");
				out.println(pid);
				return;
			}
			Bundle bundle = ConfigurationAdminImpl.bc.getBundle(id);
			String location = bundle.getLocation();
			
			// Storage is initialized under its own monitor so that concurrent commands do not run
			// init twice.
			synchronized(storage){
				if (!storage.inited)
					storage.init();
			}
			storage.utils.cleanPid(pid, location, null, true);
			
			// The PID is treated as a factory PID only when it appears among the factory PIDs of
			// its providing bundle; otherwise processMTP handles it as a single configuration.
			if (InitialConfigurationLoader.isIn(pid, initialLoader.mdManager.getMetaTypeProvidedFactoryPids(id), 2))
				initialLoader.processFactoryMTP(pid, initialLoader.mdManager.
						getMetaTypeProviderVersion(pid), initialLoader.mdManager.getMetaTypeProvider(pid, true),
						location, bundle, null, true);
			else					
				initialLoader.processMTP(pid, initialLoader.mdManager.
						getMetaTypeProviderVersion(pid), initialLoader.mdManager.getMetaTypeProvider(pid, true), 
						location, bundle, null, true);
			
			out.print("Intial configuration data processed for PID: ");
			out.println(pid);
		} catch (IOException e) {
			// Only IOException is reported here; any other exception propagates to executeCommand
			// and is logged there.
			out.println("IO Error while processing initial data of PID " + pid);
		}		
	}
	
	/**
	 * Flags -f, -l and -e may appear anywhere. The first other argument is the PID; with -l the
	 * next one is the location; the rest are key-value pairs. Example: "cr -l my.pid file:b.jar
	 * port 80" leaves operative at 4 of 6 arguments, so one pair remains.
	 */
	private void createPerformed(String[] args, PrintStream out){
		if (initialLoader == null || initialLoader.mtUtil == null){
			out.println("MetatypeProvider service is not available. Cannot execute the command!");
			return;
		}
		if (args == null || args.length == 0){
			out.println("Some parameters must be passed!");
			return;
		}
		boolean isFactory = false;
		boolean isLocation = false;
		boolean isEmpty = false;
		int operative = 0;
		String pid = null;
		for (int i = 0; i < args.length; i++){
			if (args[i].equalsIgnoreCase("-f")){
				isFactory = true;
				operative++;
				args[i] = null;
			} else if (args[i].equalsIgnoreCase("-l")){
				isLocation = true;
				operative++;
				args[i] = null;
			} else if (args[i].equalsIgnoreCase("-e")){
				isEmpty = true;
				operative++;
				args[i] = null;
			} else if (pid == null){
				// Only the first non-flag argument becomes the PID; later ones stay in args for
				// the location and pair steps.
				pid = args[i];
				operative++;
				args[i] = null;
			}
		}
		if (pid == null){
			out.println("A PID parameter required.");
			return;
		}
		// With -l, at least one argument besides the flags and the PID must remain to be taken as
		// the location.
		if (operative == args.length && isLocation){
			out.println("A location parameter expected.");
			return;
		}
		String location = null;
		if (isLocation){
			// The first leftover argument is the location; it is nulled and counted in operative,
			// so neither the pair-count check nor the pairs below take it.
			for (int i = 0; i < args.length; i++){
				if (args[i] != null){
					location = args[i];
					operative++;
					args[i] = null;
					break;
				}
			}
		}
		try {
			if (!lock(out))
				return;
			// An empty configuration skips metatype defaults entirely. The configuration is
			// created or reused, and only the given pairs, if any, are applied through
			// setProperties.
			if (isEmpty){
				// The number of leftover arguments must be even. Example: "cr -e my.pid a 1" gives
				// operative 2 of 4, leaving one pair.
				if (operative < args.length && (args.length - operative) % 2 != 0){
					out.println();
					out.println(" Properties must be an even number, representing name value pairs.");
					return;
				}				
				
				ConfigurationImpl config = null;
				if (isFactory){
					config = (ConfigurationImpl) configAdmin.createFactoryConfiguration(pid, location);
					out.println("Configuration created successfully.");
				} else {
					// For a non-factory PID, an existing configuration is reused rather than
					// created again.
					config = configAdmin.getExistingConfiguration(pid);					
					if (config == null){
						config = (ConfigurationImpl) configAdmin.getConfiguration(pid, location);
						out.println("Configuration created successfully.");
					} else {
						out.println("Configuration already existing.");
					}
				}
				if (operative < args.length){
					setProperties(config, args, out);
					out.println("Properties updated successfully.");
				}
				
				return;
			}

			// Outside -e, creation requires a metatype provider for the PID so that defaults can
			// be built.
			MetaTypeProviderExtern mtp = initialLoader.mdManager.getMetaTypeProvider(pid, true);			
			if (mtp == null){
				out.print("Configuration was not created. ");
				out.print("No MetaTypeProvider was found for PID ");
				out.println(pid);
				return;
			}
			
			long id = initialLoader.mdManager.getProvidingBundle(pid);
			String[] mtpfp = initialLoader.mdManager.getMetaTypeProvidedFactoryPids(id);
			
			// Here the providing bundle's declarations override the -f flag. A PID listed as a
			// plain PID is not a factory, one listed as a factory PID is, and only a PID in
			// neither list keeps the flag's value.
			if (InitialConfigurationLoader.isIn(pid, initialLoader.mdManager.getMetaTypeProvidedPids(id), 2))
				isFactory = false;
			else {				
				if (InitialConfigurationLoader.isIn(pid, mtpfp, 2))
					isFactory = true;
			}

			Configuration config;			
			if (isFactory){
				config = configAdmin.createFactoryConfiguration(pid, location);
				out.println("Configuration created successfully.");
			} else {
				config = configAdmin.getExistingConfiguration(pid);				
				if (config == null){
					config = configAdmin.getConfiguration(pid, location);
					out.println("Configuration created successfully.");
				} else {
					out.print("Configuration already existing.");
				}
			}	
			
			// Defaults come from the metatype provider and form the base dictionary; command-line
			// values overwrite matching keys.
			Dictionary defaults = initialLoader.getDefaultConfiguration(pid, mtp);

			if (operative < args.length){
				// The configuration already exists at this point, so an odd count returns after
				// creation but before any update.
				if ((args.length - operative) % 2 != 0){
					out.println();
					out.println(" Properties must be an even number, representing name value pairs.");
					return;
				}
				Hashtable currentprops = new Properties();
				// Pairs are built from the non-null entries in order.
				for (int i = 0; i < args.length ; i++){
					if (args[i] != null){
						int j = i + 1;
						for (; j < args.length; j++){
							if (args[j] != null){
								currentprops.put(args[i], args[j]);
								break;
							}
						}
						// j ends at the value, so the loop's increment moves i past the pair.
						// Example: [null, null, "port", "80"] stores port=80 and leaves i at 4.
						i = j;
					}
				}

				// Values are validated as strings against the PID's metadata before conversion.
				// When validation reports errors they are printed, and the update below then
				// writes the defaults alone.
				Dictionary errAtts = initialLoader.mtUtil.validateProperties(pid, currentprops, 0);
				if (errAtts != null){
					Enumeration errors = errAtts.elements();
					while (errors.hasMoreElements()){
						out.println((String) errors.nextElement());
					}
				} else {				
					// Converted values replace the matching defaults key by key, so keys that were
					// not given keep their defaults.
					Dictionary properties = initialLoader.mtUtil.convertProperties(pid, currentprops);
					Enumeration enumeration = properties.keys();

					while (enumeration.hasMoreElements()){
						Object key = enumeration.nextElement();
						defaults.put(key, properties.get(key));
					}				
				}				
			}
			
			// Defaults are written even when no pairs were passed.
			config.update(defaults);
			out.println("Properties updated successfully.");
		} catch (Exception e) {
			out.println(NLS.fmt("An error while trying to create configuration with PID: {0}, reason: {1}",
					pid, e.getMessage()));
		} finally {
			initialLoader.unlockMDM();
		}
	}
	
	/**
	 * Flags -p and -f may appear anywhere. With -f, the first other argument is the LDAP filter
	 * and the rest are bundle IDs. Without -f, every other argument is a bundle ID. With only
	 * flags or no arguments, all stored configurations are printed.
	 */
	private void listPerformed(String[] args, PrintStream out){
		boolean onlyProps = false;
		boolean isFilter = false;
		boolean plainConfigs = true;
		int operative = 0;
		
		if (args != null && args.length > 0){
			for (int i = 0; i < args.length; i++){
				if (args[i].equalsIgnoreCase("-p")){
					onlyProps = true;
					operative++;
					args[i] = null;
				} else if (args[i].equalsIgnoreCase("-f")){
					isFilter = true;
					operative++;
					args[i] = null;
				}
			}
			
			// plainConfigs stays true only when nothing but flags was given. Every branch with
			// leftover arguments returns on its own, so the final print runs only in that case.
			if (operative == args.length)
				plainConfigs = true;
			else
				plainConfigs = false;
			
			if (isFilter){
				if (operative == args.length){
					out.println("Filter String parameter expected.");
					return;
				}
				
				String filter = null;
				for (int i = 0; i < args.length; i++){					
					if (args[i] != null){
						filter = args[i];
						operative++;
						args[i] = null;
						break;
					}
				}
				
				// Bundle IDs narrow the search to configurations whose location equals one of
				// those bundles' locations.
				if (operative < args.length){
					// Sized for the remaining IDs. The index is incremented before
					// getBundleLocation runs, so an ID that fails lookup is reported and leaves
					// its slot null.
					String[] locations = new String[args.length - operative];
					int currentLocation = 0;
					for (int i = 0; i < args.length; i++){
						if (args[i] != null){
							try{
								locations[currentLocation++] = this.getBundleLocation(args[i]);
							} catch (IllegalArgumentException e){
								out.println(args[i] + " is not a correct bundle id.");
							}
						}
					}				
					
					try {
						// The filter is compiled once through the bundle context; a syntax error
						// is reported instead of a listing.
						Filter f = ConfigurationAdminImpl.bc.createFilter(filter);
						Vector matchedConfigs = null;
						for (int i = 0; i < locations.length; i++){
							Enumeration configs = ConfigurationStorage.configs.elements();						
							Dictionary props = null;
							while (configs.hasMoreElements()){
								ConfigurationImpl conf = (ConfigurationImpl) configs.nextElement();
								// Configurations without a location cannot match a bundle and are
								// skipped.
								if (conf.location == null)
									continue;
								
								props = conf.getProperties();
								// A configuration matches when it has properties, its location
								// equals this bundle's location, and the filter matches those
								// properties.
								if (props != null && conf.location.equals(locations[i]) && f.match(props)){
									// The vector is created on the first match, so null afterwards
									// means nothing matched.
									if (matchedConfigs == null)
										matchedConfigs = new Vector(5, 2);
									matchedConfigs.addElement(conf);
								}
							}
						}
						if (matchedConfigs != null){
							writeConfigurations(matchedConfigs.elements(), out, onlyProps);
						} else {
							out.println("No matching configurations.");
						}
					} catch (InvalidSyntaxException e) {
						out.println("Invalid filter: " + e.getMessage());
					}
				} else {
					try {
						// Without bundle IDs, the admin service filters every configuration. The
						// array overload of writeConfigurations takes the metadata lock when a
						// loader exists.
						writeConfigurations(configAdmin.listConfigurations(filter), 
								out, onlyProps);
					} catch (InvalidSyntaxException e) {
						out.println("Invalid filter: " + e.getMessage());
					} catch (IOException e) {						
						out.println("Error occurred while trying to list configurations!");
						e.printStackTrace(out);
					}
				}
				return;
			} else {
				// Without -f, the remaining arguments are bundle IDs and configurations match on
				// location alone.
				if (operative < args.length){
					String[] locations = new String[args.length - operative];
					int currentLocation = 0;
					for (int i = 0; i < args.length; i++){
						if (args[i] != null){
							try{
								locations[currentLocation++] = this.getBundleLocation(args[i]);
							} catch (IllegalArgumentException e){
								out.println(args[i] + " is not a correct bundle id.");
							}
						}
					}
					
					Vector matchedConfigs = null;
					for (int i = 0; i < locations.length; i++){
						Enumeration configs = ConfigurationStorage.configs.elements();						
						while (configs.hasMoreElements()){
							ConfigurationImpl conf = (ConfigurationImpl) configs.nextElement();
							if (conf.location == null)
								continue;
							
							if (conf.location.equals(locations[i])){
								if (matchedConfigs == null)
									matchedConfigs = new Vector(5, 2);
								matchedConfigs.addElement(conf);
							}
						}
					}
					if (matchedConfigs != null){
						writeConfigurations(matchedConfigs.elements(), out, onlyProps);
					} else {
						out.println("No matching configurations.");
					}
					return;
				}
			}
		}
		
		if (plainConfigs)
			writeConfigurations(ConfigurationStorage.configs.elements(), out, onlyProps);
	}
	
	/**
	 * Prints a configuration array under the metadata lock, because writeConfiguration consults
	 * the metadata manager for the Editable column. Both locking and unlocking are skipped when
	 * there is no loader.
	 */
	private void writeConfigurations(Configuration[] configs, PrintStream out, boolean props){
		try {
			if (initialLoader != null){
				if (!lock(out))
					return;
			}
			if (configs == null || configs.length == 0){
				out.println("No configurations!");
				return;
			}			
			out.println("BID      Pid                           Factory Pid                   Editable");
			printDivider(out);
			for (int i = 0; i < configs.length; i++){				
				writeConfiguration((ConfigurationImpl) configs[i], out, props);
			}
		} finally {
			if (initialLoader != null)
				initialLoader.unlockMDM();
		}
	}
	
	/**
	 * The Enumeration overload prints the same table without taking the metadata lock.
	 */
	private void writeConfigurations(Enumeration configs, PrintStream out, boolean props){
		if (configs == null || !configs.hasMoreElements()){
			out.println("No configurations!");
			return;
		}
		out.println("BID      Pid                           Factory Pid                   Editable");
		printDivider(out);
		while (configs.hasMoreElements()){
			writeConfiguration((ConfigurationImpl) configs.nextElement(), out, props);			
		}		
	}
	
	/**
	 * Columns are the bundle ID (9 wide), the PID (30), the factory PID (30), then Editable.
	 * Editable is YES when the metadata manager names a providing bundle for the factory PID, or
	 * for the PID when there is no factory PID.
	 */
	private void writeConfiguration(ConfigurationImpl config, PrintStream out, boolean props){
		long bid;
		// A location that maps to no bundle ID (-1) leaves the BID column blank. printSpaces is
		// given the column width and the length of the text already printed.
		if (config.location != null && (bid = storage.utils.getBundleId(config.location)) != -1){
			String bundleId = String.valueOf(bid);
			out.print(bundleId);
			PCommandsUtils.printSpaces(out, 9, bundleId.length());
		} else {
			PCommandsUtils.printSpaces(out, 9, 0);
		}
		out.print(config.pid);
		PCommandsUtils.printSpaces(out, 30, config.pid.length());
		boolean updatable = false;
		try {
			if (config.fPid != null){
				out.print(config.fPid);
				PCommandsUtils.printSpaces(out, 30, config.fPid.length());
				if (initialLoader != null && initialLoader.mdManager != null && 
						initialLoader.mdManager.getProvidingBundle(config.fPid) != -1)
					updatable = true;
			} else {
				PCommandsUtils.printSpaces(out, 30, 0);
				if (initialLoader != null && initialLoader.mdManager != null && 
						initialLoader.mdManager.getProvidingBundle(config.pid) != -1)
					updatable = true;
			}
			
			if (updatable)
				out.println("YES");
			else
				out.println("NO");
		} catch (IOException e) {
			out.println(NLS.fmt("IO error while getting MetaType Provider of PID {0}. {1}", 
					config.fPid == null ? config.pid : config.fPid, e.getMessage()));
		}
		// With -p, the configuration's properties follow in a 40-character name column without
		// types.
		if (props){
			printDivider(out);
			out.println("   Name                                    Value");
			printDivider(out);
			printDictionary(config.getProperties(), out, 40, 20, false, false);
		} 		
	}
	
	/**
	 * Takes the loader's metadata lock, then checks that both services are present. The lock is
	 * taken even when false is returned, so every caller must release it with unlockMDM in a
	 * finally block whatever the result.
	 */
	private boolean lock(PrintStream out){
		initialLoader.lockMDM();
		if (initialLoader.mdManager == null || initialLoader.mtUtil == null){
			out.println("MetaDataManager or MetaTypeUtils Service is missing, can not execute command!");
			return false;
		}
		return true;
	}
	
	/**
	 * Turns a bundle ID string into that bundle's location. A non-numeric string and an unknown ID
	 * both raise IllegalArgumentException, which the list command reports per argument.
	 */
	private String getBundleLocation(String s) throws IllegalArgumentException{
		long id;
		 try{
			 id = Long.parseLong(s);
		 } catch(NumberFormatException e){
			 throw new IllegalArgumentException(NLS.fmt("Incorrect number formatted parameter: {0}!", s));
		 }
		 
		 Bundle bundle = ConfigurationAdminImpl.bc.getBundle(id);
		 if (bundle == null)
			 throw new IllegalArgumentException(NLS.fmt("Incorrect parameter: {0}. No such bundle id.", s));
		 
		 return bundle.getLocation();
	}
	
	/**
	 * -z deletes unbound configurations and ignores everything else. -f takes one neighbouring
	 * argument as an LDAP filter. With neither flag, every argument is a PID.
	 */
	private void deletePerformed(String[] args, PrintStream out){
		if (args == null || args.length < 1){
			out.println("Command parameters are missing!");
			return;
		}
		boolean zombie = false;
		boolean isFilter = false;
		String filter  = null;
		for (int i = 0; i < args.length; i++){
			if (args[i].equalsIgnoreCase("-f")){
				isFilter = true;
				if (args.length == 1){
					out.println("LDAP Filter string should be passed.");
					return;
				}
				// The filter is the first argument unless -f itself is first, in which case it is
				// the second. So both "del -f (a=1)" and "del (a=1) -f" work.
				if (i == 0)
					filter = args[1];
				else 
					filter =args[0];
			} else if (args[i].equalsIgnoreCase("-z")){
				zombie = true;
				// -z wins even if -f was seen earlier, because the zombie branch is checked first.
				break;
			}
		}
		if (zombie){
			try {
				synchronized(storage){
					if (!storage.inited)
						storage.init();
				}
				// "NULL" as location selects the PIDs stored without a bound bundle; only those
				// still in state NO_BIND are deleted.
				String[] pids = storage.utils.getBundlePids(ConfigurationStorage.NULL_LOC, storage.checkDB());
				if (pids != null && pids.length > 0){
					for (int i = 0; i < pids.length; i++){
						ConfigurationImpl config = configAdmin.getExistingConfiguration(pids[i]);
						// NO_BIND marks a configuration left without a bundle
						if (config != null && config.state == ConfigurationImpl.NO_BIND){
							config.delete();
							out.println(NLS.fmt("Configuration with PID {0} successfully deleted!", pids[i]));
						}
					}
				}
			} catch (IOException e) {
				out.println("An Error occurred while deleting zombie configurations. " + e.getMessage());
			}
			return;
		}
		if (isFilter){
			try {
				Configuration[] configs = configAdmin.listConfigurations(filter);
				// A null result is treated as no match.
				if (configs == null){
					out.println("No matching configurations.");
					return;
				}
				for (int i = 0; i < configs.length; i++){
					deleteConfig(configs[i], ((ConfigurationImpl) configs[i]).pid, out);
				}
			} catch (InvalidSyntaxException e) {
				out.println("Invalid filter: " + e.getMessage());
			} catch (IOException e) {						
				out.println("Error occurred while trying to list configurations!");
				e.printStackTrace(out);
			}
			return;
		}
		
		// Unknown PIDs are reported and skipped, so one bad PID does not stop the rest from being
		// deleted.
		for (int i = 0; i < args.length; i++){
			ConfigurationImpl config = configAdmin.getExistingConfiguration(args[i]);			
			if (config == null){
				out.println(NLS.fmt("No configuration with such a PID {0}", args[i]));
				continue;
			}
			deleteConfig(config, args[i], out);
		}
	}
	
	/**
	 * Deletes one configuration. An IOException is printed and logged, and the caller then
	 * continues with the next PID.
	 */
	private void deleteConfig(Configuration config, String pid, PrintStream out){
		String message;
		try {
			config.delete();
			message = NLS.fmt("Configuration with PID {0} successfully deleted!", pid);
			out.println(message);
		} catch (IOException e) {
			message = NLS.fmt("Error deleting configuration with PID {0}!", pid);
			out.println(message); 
			ConfigActivator.log.error(NLS.fmt("[CM]{0}", message), e);
		}		
	}
	
	/**
	 * Flags -d, -t and -s are nulled and counted. The first remaining argument is the PID and any
	 * others are property names. -d takes precedence, and -t and -s then have no effect.
	 */
	private void getValuePerformed(String[] args, PrintStream out){
		if (args == null || args.length < 1){
			out.println("Command parameters are missing!");
			return;
		}
		boolean isDescription = false;
		boolean isType = false;
		boolean isSorted = false;
		int operative = 0;
		for (int i = 0; i < args.length; i++){
			if (args[i].equalsIgnoreCase("-d")){
				isDescription = true;
				operative++;
				args[i] = null;
			} else if (args[i].equalsIgnoreCase("-t")){
				isType = true;
				operative++;
				args[i] = null;
			} else if (args[i].equalsIgnoreCase("-s")){
				isSorted = true;
				operative++;
				args[i] = null;
			}
		}
		
		// Every argument was a flag, so no PID remains.
		if (operative == args.length){
			out.println("Configuration PID must be passed as parameter.");
			return;
		}
		
		if (isDescription){
			getDescrPerformed(out, args);
		} else {
			getPerformed(out, args, operative, isType, isSorted);
		}
	}

	/**
	 * Prints metatype descriptions of a configuration's properties under the metadata lock. When
	 * there is no provider but the configuration exists, it falls back to printing the raw
	 * properties with their types.
	 */
	private void getDescrPerformed(PrintStream out, String[] args){		
		if (initialLoader == null || initialLoader.mtUtil == null){
			out.println("MetatypeProvider service is not available. Cannot execute the command!");
			return;
		}
		
		// The first non-null argument is the PID. operative counts the flag slots already
		// nulled, so args.length == 1 + operative means no property names were given.
		int pidPointer = -1;
		int operative = 0;
		// Example: for [null, "my.pid", "port"], pidPointer is 1 and operative is 1. args.length 3
		// differs from 1 + operative, so only "port" is described.
		for (int i = 0; i < args.length; i++){
			if (pidPointer == -1 && args[i] != null){
				pidPointer = i;
				continue;
			}
			if (args[i] == null)
				operative++;
		}		
		
		try {
			if (!lock(out))
				return;

			ConfigurationImpl config = configAdmin.getExistingConfiguration(args[pidPointer]);
			Dictionary props = null;
			if (config == null){
				// A missing configuration is not fatal here. Descriptions can still come from the
				// metatype provider, with every current value shown as null.
				out.println(NLS.fmt("No configuration with PID {0} currently available! ", args[pidPointer]));
			} else {
				props = config.getProperties();
			}

			MetaTypeProvider metaTypeProvider;
			// A factory instance is described through its factory PID's provider and class
			// definition.
			if (config != null && config.fPid != null){
				metaTypeProvider = initialLoader.mdManager.getMetaTypeProvider(config.fPid, true);
			} else {
				metaTypeProvider = initialLoader.mdManager.getMetaTypeProvider(args[pidPointer], true);
			}

			if (metaTypeProvider == null){
				if (config == null) {				
					out.println("Wrong PID! No configuration or MetaTypeProvider for this PID! ");
					return;
				}
				out.print(NLS.fmt("No MetaTypeProvider available for PID: {0}. Will list only current configuration.", args[pidPointer]));
				out.println("   Name                          Type           Value");
				printDivider(out);
				printDictionary(props, out, 30, 15, true, false);
				return;
			}

			// The null locale asks the provider for its default localization.
			ObjectClassDefinition ocd = metaTypeProvider.getObjectClassDefinition(
					(config != null && config.fPid != null) ? config.fPid : args[pidPointer], null);
			if (ocd == null) {
				out.println("Missing Object Class Definition.");
				return;
			}

			// ALL covers both required and optional attribute definitions.
			AttributeDefinition[] advs = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);

			out.println("  Property        Value");
			printDivider(out);

			// With no property names given, every attribute is described, with a short dashed line
			// between entries.
			if (args.length == 1 + operative){
				for (int i = 0; i < advs.length; i++){
					if (props != null)
						appendDescrProperty(out, advs[i], props.get(advs[i].getID()));
					else
						appendDescrProperty(out, advs[i], null);

					if (i < advs.length - 1)
						PCommandsUtils.printChars(out, '-', 18, true);
				}	
			} else {
				for (int i = pidPointer + 1; i < args.length; i++){
					if (args[i] == null) 
						continue;

					// Each requested name is found by linear search over the definitions; unknown
					// names are reported and skipped.
					boolean found = false;
					int j = 0;
					for (; j < advs.length; j++){
						if (advs[j].getID().equals(args[i])){
							found = true;
							break;
						}
					}
					if (!found){
						out.println(NLS.fmt("The property {0} cannot be found.", args[i]));
						continue;
					}
					if (props != null)
						appendDescrProperty(out, advs[j], props.get(advs[j].getID()));
					else
						appendDescrProperty(out, advs[j], null);	
				}
			}

		} catch (Exception e) {
			out.print("Unexpected error: ");
			out.println(e.getMessage());
		} finally{
			initialLoader.unlockMDM();
		}
	}	
	
	/**
	 * Strips the 10-character "java.lang." prefix, so "java.lang.Integer" prints as "Integer"
	 * while other packages keep their full name.
	 */
	private String cropType(String type){
		if (type.startsWith("java.lang.")){
			return type.substring(10);
		}
		return type;
	}
	
	/**
	 * Prints one attribute as label-value lines whose values start at column 18, which is the
	 * width of every label. Description, display name, options and default are printed only when
	 * present.
	 */
	private void appendDescrProperty(PrintStream out, AttributeDefinition ad, Object value){
		out.print("  Property        ");
		out.println(ad.getID());
		out.print("  Current Value   ");
		if (value != null)
			PCommandsUtils.fillColumn(out, 18, initialLoader.mtUtil.getTypeAndString(value)[1], 0);
		else
			PCommandsUtils.fillColumn(out, 18, "null", 0);

		if (ad.getDescription() != null && ad.getDescription().length() > 0){
			out.print("  Description     ");
			PCommandsUtils.fillColumn(out, 18, ad.getDescription(), 0);
		}
		if (ad.getName() != null && ad.getName().length() > 0){
			out.print("  Display Name    ");
			out.println(ad.getName());
		}

		// Options are printed only when labels and values pair up one to one.
		if (ad.getOptionLabels() != null && ad.getOptionValues() != null &&
				(ad.getOptionLabels().length == ad.getOptionValues().length)){
			String[] labels = ad.getOptionLabels();
			String[] values = ad.getOptionValues();
			out.println("  Options         ");
			for (int i = 0; i < labels.length; i++){
				out.print("    ");
				out.print(labels[i]);
				out.print(": ");
				out.println(values[i]);
			}
		}

		out.print("  Type            ");
		out.println(this.getType(ad));

		out.print("  Cardinality     ");
		out.println(this.getCardinality(ad));

		if (ad.getDefaultValue() != null && ad.getDefaultValue().length > 0){
			String[] defs = ad.getDefaultValue();
			// A single default is printed as is. Several defaults are joined into one string by
			// mtUtil, and a failure there is printed rather than thrown.
			if (defs.length == 1){  
				out.print("  Default Value   ");
				PCommandsUtils.fillColumn(out, 18, defs[0], 0);
			} else {
				try{
					String[] def = initialLoader.mtUtil.getTypeAndString(defs);
					out.print("  Default Value   ");
					PCommandsUtils.fillColumn(out, 18, def[1], 0);
				} catch (Exception e) {
					out.print("Unexpected error: ");
					out.println(e.getMessage());
				}
			}
		}

		// Extension definitions can carry extra properties, and each one is printed as its own
		// labelled line.
		if (ad instanceof AttributeDefinitionEx){
			AttributeDefinitionEx ade = (AttributeDefinitionEx) ad;
			Dictionary props = ade.getProperties();
			if (props != null){
				Enumeration keys = props.keys();
				String key;
				while (keys.hasMoreElements()){
					key = (String) keys.nextElement();
					String name = "  " + key;
					out.print(name);
					// Pads the key label to 16 characters, then adds two spaces so values align at
					// column 18. Example: key "unit" gives "  unit" (6 characters), then 10
					// spaces, then 2, totalling 18. Longer keys push the value to the right.
					int size = 16 - name.length();
					if (size > 0)
						PCommandsUtils.printChars(out, ' ', size, false);
					out.print("  ");
					PCommandsUtils.fillColumn(out, 18, (String) props.get(key), 0);
				}
			}
		}
	}
	
	/**
	 * Follows the metatype cardinality convention: 0 is a single value, a positive number is an
	 * array, and a negative number is a Vector.
	 */
	private String getCardinality(AttributeDefinition ad){
		int car = ad.getCardinality();
		if (car == 0)
			return "Single";
		if (car > 0)
			return "Array";
		return "Vector";
	}
	
	/**
	 * Type codes not listed in the switch leave "unknown".
	 */
	private String getType(AttributeDefinition ad){
		String type = "unknown";
		switch (ad.getType()){
		case AttributeDefinition.BOOLEAN:
			type = "Boolean";
			break;
		case AttributeDefinition.BYTE:
			type = "Byte";
			break;
		case AttributeDefinition.CHARACTER:
			type = "Char";
			break;
		case AttributeDefinition.DOUBLE:
			type = "Double";
			break;
		case AttributeDefinition.FLOAT:
			type = "Float";
			break;
		case AttributeDefinition.INTEGER:
			type = "Integer";
			break;
		case AttributeDefinition.LONG:
			type = "Long";
			break;
		case AttributeDefinition.SHORT:
			type = "Short";
			break;
		case AttributeDefinition.STRING:
			type = "String";
			break;
		}
		
		return type;
	}
	
	private void printDivider(PrintStream out){
		PCommandsUtils.printChars(out, '-', 78, true);
	}	
	
	/**
	 * operative arrives holding the number of flag slots already nulled. The first remaining
	 * argument is taken as the PID and counted; any further non-null arguments are property names.
	 */
	private void getPerformed(PrintStream out, String[] args, int operative, boolean isType, boolean isSorted){
		String pid = null;
		int pidPointer = 0;
		for (int i = 0; i < args.length; i++){
			if (args[i] != null){
				pid = args[i];
				operative++;
				pidPointer = i;
				args[i] = null;
				break;
			}
		}
		try{			
			ConfigurationImpl config = configAdmin.getExistingConfiguration(pid);
			if (config == null){
				out.println(NLS.fmt("Incorrect PID: {0}", pid));
				return;
			}			
			if (isType)
				out.println("   Name                          Type           Value");
			else
				out.println("   Name                                    Value");
			printDivider(out);
			Dictionary props = config.getProperties();
			
			// The loop ends once operative reaches args.length, meaning every name has been
			// counted. Example: [null, "my.pid", "a", "b"] starts at index 1; after the PID
			// operative is 2, "a" makes 3 and "b" makes 4, which ends the loop.
			if (operative < args.length){
				for (int j = pidPointer; operative < args.length; j++){
					if (args[j] != null){
						operative++;
						Object value = props.get(args[j]);
						// A null value means the key is absent; the name is reported and the
						// remaining names still print.
						if (value == null){
							out.print("No such property: ");
							out.println(args[j]);
							continue;
						}
						printDictionaryLine(out, args[j], value, isType ? 30 : 40, 15, isType);
						out.println();
					}
				}
			} else {
				// The name column is 30 wide when a type column follows, and 40 wide otherwise.
				if (isType){
					printDictionary(props, out, 30, 15, isType, isSorted);					
				} else {
					printDictionary(props, out, 40, 15, isType, isSorted);					
				}
			}
		}catch (Exception e) {
			out.print("Unexpected error: ");
			out.println(e.getMessage());
		}
	}
	
	/**
	 * Accepts "PID KEY VAL {KEY VAL}", or -f with a filter followed by pairs. -f and the filter
	 * beside it are both nulled, leaving only pairs; the filter is the second argument when -f is
	 * first, otherwise the first.
	 */
	private void setValuePerformed(String[] args, PrintStream out){
		if (args == null || args.length < 3){
			out.println("Incorrect parameters. PID *[key value] expected.");
			return;
		}
		if (initialLoader == null || initialLoader.mtUtil == null){
			out.println("MetatypeProvider service is not available. Cannot execute the command!");
			return;
		}
		boolean isFilter = false;
		String filter = null;
		for (int i = 0; i < args.length; i++){			
			if (args[i].equalsIgnoreCase("-f")){
				isFilter = true;
				args[i] = null;
				if (i == 0){
					filter = args[1];
					args[1] = null;
				} else{
					filter = args[0];
					args[0] = null;
				}
				break;
			}
		}
		try{
			if (!lock(out))
				return;
			if (isFilter){
				// args.length still counts the nulled -f and filter slots. "sv -f (a=1) k v" has 4
				// entries, so at least 4 and even means at least one complete pair.
				if (args.length < 4 || args.length % 2 != 0){
					out.println("Some key value pairs should be passed. The count of parameters following the filter string must be an even number.");
					return;
				}
				
				try {
					Configuration[] configs = configAdmin.listConfigurations(filter);
					if (configs == null){
						out.println("No configurations matching this filter!");
						return;
					}
					for (int i = 0; i < configs.length; i++){
						setProperties((ConfigurationImpl) configs[i], args, out);
					}
				} catch (InvalidSyntaxException e) {
					out.println("Invalid filter: " + e.getMessage());
				} catch (IOException e) {						
					out.println("Error occurred while trying to list configurations!");
					e.printStackTrace(out);
				}
			} else{
				// Without a filter, the PID plus pairs makes an odd total; "sv my.pid k v" has 3.
				if (args.length % 2 != 0){
					ConfigurationImpl config = configAdmin.getExistingConfiguration(args[0]);
					if (config == null){
						out.println("No configuration with PID" + args[0]);
						return;
					}
					// The PID slot is nulled so that setProperties pairs only the key-value
					// entries.
					args[0] = null;
					setProperties(config, args, out);				
				} else {
					out.println("Wrong number of parameters. A PID followed by an even count of parameters expected."); 
				}
			}					
		} catch (IllegalArgumentException e) {
			// IllegalArgumentException messages are printed as a description rather than as an
			// unexpected error.
			out.println("Description: " + e.getMessage());
		}catch (Exception e) {
			out.println("Unexpected error: " + e.toString());
		}finally{
			initialLoader.unlockMDM();
		}
	}
		
	/**
	 * Pairs the non-null entries of args in order and validates them against the metadata of the
	 * factory PID, or the PID when there is none. On success it merges the converted values into
	 * the configuration's current properties and updates. Validation errors are printed as "key:
	 * message" and nothing is written.
	 */
	private void setProperties(ConfigurationImpl config, String[] args, PrintStream out) throws IOException{
		if (initialLoader == null || initialLoader.mtUtil == null){
			out.println("MetatypeProvider service is not available. Cannot execute the command!");
			return;
		}
		Hashtable currentprops = new Properties();
		// Same pairing walk as in create: j ends at the value, so the loop's increment moves past
		// the pair.
		for (int i = 0; i < args.length ; i++){
			if (args[i] != null){
				int j = i + 1;
				for (; j < args.length; j++){
					if (args[j] != null){
						currentprops.put(args[i], args[j]);
						break;
					}
				}
				i = j;
			}
		}		
		String pid = (config.fPid == null ? config.pid : config.fPid);
		Dictionary errAtts = initialLoader.mtUtil.validateProperties(pid, currentprops, 0);
		if (errAtts != null){
			Enumeration errors = errAtts.keys();
			while (errors.hasMoreElements()){
				String key = (String) errors.nextElement();
				out.println(key + ": " + errAtts.get(key));
			}
		}
		else{
			Dictionary result = initialLoader.mtUtil.convertProperties(pid, currentprops);
			Dictionary properties = config.getProperties();
			Enumeration enumeration = result.keys();
			// When the configuration has no properties yet, the converted values become its
			// properties.
			if(properties!=null){
				while (enumeration.hasMoreElements()){
					Object key = enumeration.nextElement();
					properties.put(key, result.get(key));
				}
			} else {
				properties = result;
			}
			config.update(properties);	
		}		
	}
	
	public String getGroupHelpMessage() {
		return "Holds the Configuration Admin commands";
	}
	
	/**
	 * A null dictionary prints nothing. Sorted output goes through PCommandsUtils.sort over the
	 * keys.
	 */
	private void printDictionary(Dictionary dict, PrintStream out, int nameSize, int typeSize, boolean isType, boolean isSorted){
		if (dict == null)
			return;
		if (isSorted){
			String[] keys = PCommandsUtils.sort(dict.keys(), dict.size(), true, false);
			for (int i = 0; i < keys.length; i++){
				printDictionaryLine(out, keys[i], dict.get(keys[i]),
						nameSize, typeSize, isType);
			}
		} else {
			// Unsorted output walks keys() and elements() side by side, which relies on both
			// enumerations yielding entries in the same order.
			Enumeration keys = dict.keys();
			Enumeration elems = dict.elements();
			while (keys.hasMoreElements()){
				printDictionaryLine(out, (String) keys.nextElement(), elems.nextElement(),
						nameSize, typeSize, isType);
			}
		}			
	}
	
	/**
	 * Prints one row: a three-space indent, the key padded to nameSize, an optional type padded to
	 * typeSize, then the value. The 3 added to the widths is that indent, so with nameSize 30 and
	 * typeSize 15 the value column starts at 48.
	 */
	private void printDictionaryLine(PrintStream out, String key, Object value,
			int nameSize, int typeSize, boolean isType){		
		out.print("   ");
		out.print(key);
		PCommandsUtils.printSpaces(out, nameSize, key.length());
		String[] typeAndString;
		// Without metatype utilities, the type falls back to "unknown" and the value to its
		// toString().
		if (initialLoader != null && initialLoader.mtUtil != null){
			typeAndString = initialLoader.mtUtil.getTypeAndString(value);
		} else {
			typeAndString = new String[]{"unknown", value.toString()};
		}
	
		if (isType){
			String type = cropType(typeAndString[0]);
			out.print(type);
			int size = PCommandsUtils.printSpaces(out, typeSize, type.length());
			PCommandsUtils.fillColumn(out, nameSize + typeSize + 3, typeAndString[1], size);
		} else {
			PCommandsUtils.fillColumn(out, nameSize + 3, typeAndString[1], 0);
		}
	}
	
	/**
	 * A missing class surfaces as NoClassDefFoundError, which the Throwable catch in
	 * executeCommand absorbs.
	 */
	static Class classForName(String clazz) {
	try {
			return Class.forName(clazz);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	} 	
}
