/*
 * Stand-in for the maker's FrameworkAccess service interface, which cannot be had here. No
 * stand-in service implements it: InitialConfigurationLoader works without it.
 */
package com.zalnoren.mbs.framework.access;

import org.osgi.framework.Bundle;

public interface FrameworkAccess {

	boolean hasHeader(Bundle bundle, String header);

	int getFrameworkStateStamp();
}
