/*
 * Stand-in for the maker's MetaDataManager service interface, which cannot be had here.
 */
package org.mbs.services.metatype;

import java.io.IOException;

public interface MetaDataManager {

	/** The provider of the PID's or factory PID's metadata, or null. */
	MetaTypeProviderExtern getMetaTypeProvider(String pid, boolean load);

	/** PIDs the bundle provides, each at an even index followed by its header; null when none. */
	String[] getMetaTypeProvidedPids(long bundleId);

	/** Factory PIDs the bundle provides, in the same pairs; null when none. */
	String[] getMetaTypeProvidedFactoryPids(long bundleId);

	/** The version its header gives the PID, or null. */
	String getMetaTypeProviderVersion(String pid);

	/** The id of the bundle providing the PID's metadata, or -1. */
	long getProvidingBundle(String pid) throws IOException;

	void addMetaDataListener(MetaDataListener listener, String[] headers);

	void removeMetaDataListener(MetaDataListener listener);
}
