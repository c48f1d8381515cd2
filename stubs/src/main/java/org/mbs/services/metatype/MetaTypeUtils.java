/*
 * Stand-in for the maker's MetaTypeUtils service interface, which cannot be had here.
 */
package org.mbs.services.metatype;

import java.util.Dictionary;

public interface MetaTypeUtils {

	/** Null when every value is valid for its attribute, else a Dictionary of key to message. */
	Dictionary validateProperties(String pid, Dictionary properties, int mode);

	/** The values turned into their attribute's type and cardinality. */
	Dictionary convertProperties(String pid, Dictionary properties);

	/** The value's class name and its text. */
	String[] getTypeAndString(Object value);
}
