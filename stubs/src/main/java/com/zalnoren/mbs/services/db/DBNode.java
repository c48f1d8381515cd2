/*
 * Stand-in for the maker's database node interface, which cannot be had here.
 */
package com.zalnoren.mbs.services.db;

import java.io.IOException;

public interface DBNode {

	boolean isValid();

	String getName();

	int getType();

	Object getValue();

	int getIntValue();

	void setValue(Object value, int type) throws IOException;

	DBNode firstChild();

	DBNode next();

	DBNode parent();

	/** The child with the given name, or null. */
	DBNode find(String name);

	void delete() throws IOException;
}
