/*
 * Stand-in for the maker's MetaTypeProviderExtern interface, which cannot be had here.
 */
package org.mbs.services.metatype;

import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

public interface MetaTypeProviderExtern extends MetaTypeProvider {

	/** One definition per configuration object declared for the factory PID, or null. */
	ObjectClassDefinition[] getConfigurationObjects(String factoryPid);
}
