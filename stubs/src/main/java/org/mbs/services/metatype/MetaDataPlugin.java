/*
 * Stand-in for the maker's MetaDataPlugin interface, which cannot be had here.
 */
package org.mbs.services.metatype;

public interface MetaDataPlugin {

	boolean processed(String bundleLocation);
}
