/*
 * Stand-in for the maker's AttributeDefinitionEx interface, which cannot be had here.
 */
package org.mbs.services.metatype;

import java.util.Dictionary;

import org.osgi.service.metatype.AttributeDefinition;

public interface AttributeDefinitionEx extends AttributeDefinition {

	/** The optional XML attribute of that name, or null. */
	String getModifier(String name);

	/** The optional XML attributes, or null when there are none. */
	Dictionary getProperties();
}
