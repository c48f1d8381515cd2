/*
 * Stand-in for the maker's ObjectClassDefinitionEx interface, which cannot be had here.
 */
package org.mbs.services.metatype;

import org.osgi.service.metatype.ObjectClassDefinition;

public interface ObjectClassDefinitionEx extends ObjectClassDefinition {

	/** The optional XML attribute of that name, or null. */
	String getModifier(String name);
}
