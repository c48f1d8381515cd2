/*
 * Stand-in for the maker's MetaDataListener interface, which cannot be had here.
 */
package org.mbs.services.metatype;

public interface MetaDataListener {

	/** changeType 0: the PID is provided, 2: no longer provided, 4: to be reloaded. */
	void metaDataChanged(int changeType, long bundleId, String shortHeader, String pid, String version,
			int metadataState);
}
