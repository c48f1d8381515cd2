package com.zalnoren.mbs.services.config.cm;

import java.io.IOException;

/**
 * CMRemoteManager interface manages the configurations and their data.
 */
public interface CMRemoteManager
{
	
	/**
	 * The byte representing that data should be ADDed to the current configuration data
	 */
	byte ADD = (byte) 0;
	/**
	 * The byte representing that data should be REMOVEd from the current configuration data
	 */
	byte REMOVE = (byte) 1;
	/**
	 * The byte representing that data should be RESETed to the current configuration data
	 */
	byte RESET = (byte) 2;
	
	/**
	 * Retrieves the data from the specified configuration.
	 * 
	 * @param conf
	 *            the PID of the configuration to retrieve data from.
	 * @return the current configuration data
	 * @throws IOException
	 *             if the read process couldn't be completed from some reason
	 */
	public CMDictionary getCurrentData(final String conf) throws IOException;
	
	/**
	 * Sets the data for the configuration with the specified PID.
	 * 
	 * @param conf
	 *            the PID of the configuration to retrieve data from.
	 * @param action
	 *            the action to be performed on the configuration. Can be
	 *            ADD, REMOVE or RESET
	 * @param confData
	 *            the configuration data that should be used
	 * @throws IOException
	 *             if the read process couldn't be completed from some reason
	 */
	public void setCurrentData(final String conf, final byte action,
			final CMDictionary confData) throws IOException;
	
	/**
	 * Gets an array of configurations PIDs with the given factory PID.
	 * 
	 * @param factoryPid
	 *            the PID of the factory to examine
	 * @return the PIDs of all factory configurations
	 */
	public String[] getPidsOfFactory(final String factoryPid);
	
	/**
	 * Creates a new configuration with the specified factory PID, PID and 
	 * initial configuration data. 
	 * 
	 * @param factoryPid
	 *            the PID of the factory to be examined
	 * @param conf
	 *            the PID of the configuration to be used
	 * @param initial
	 *            the configuration data to use when creating the new configuration
	 * @return the PID of the created configuration
	 * @throws IOException
	 *             if the read process couldn't be completed from some reason
	 */
	public String createFactoryConfiguration(final String factoryPid,
			final String conf, final CMDictionary initial) throws IOException;
	
	/**
	 * Creates a new configuration data with the specified factory PID, configuration PID. 
	 * 
	 * @param factoryPid
	 *            the PID of the factory to be examined
	 * @param conf
	 *            the PID of the configuration to be used
	 * @return the PID of the created configration
	 * @throws IOException
	 *             if the read process couldn't be completed from some reason
	 */
	public String createFactoryConfiguration(final String factoryPid,
			final String conf) throws IOException;
	
	/**
	 * Retrieves the PID of the configuration corresponding to the specified
	 * factory PID and configuration PID.
	 * 
	 * @param factoryPid
	 *            the PID of the factory to be examined
	 * @param conf
	 *            the PID of the configuration to be used
	 * @return the PID of the retrieved configration
	 * @throws IOException
	 *             if the read process couldn't be completed from some reason
	 */
	public String getConfiguration(final String factoryPid, final String conf)
			throws IOException;
	
	/**
	 * Removes a configuration with the specified PID. 
	 * 
	 * @param conf
	 *            the PID of the configuration to be deleted
	 * @throws IOException
	 *             if the read process couldn't be completed from some reason
	 */
	public void deleteConfiguration(final String conf) throws IOException;
	
}
