/*
 * Stand-in for the maker's hierarchical database interface, which cannot be had here. A path is
 * an array of node names from the root; a null element ends it. Value types: 0 none, 2 String,
 * 4 Integer, 8 Long, 20 Dictionary.
 */
package com.zalnoren.mbs.services.db;

import java.io.IOException;
import java.util.Dictionary;

public interface DB {

	void lock();

	void unlock();

	/** The node at the path; one whose isValid() is false when there is none. */
	DBNode getNode(String[] path);

	boolean isPresent(String[] path);

	/** The type of the node's value, 0 also when there is no such node. */
	int getType(String[] path);

	Object getValue(String[] path) throws IOException;

	/** Copies the entries of a Dictionary value into the given dictionary. */
	void getValue(String[] path, Dictionary into) throws IOException;

	/** Sets the value, creating the missing nodes on the path. */
	void setValue(String[] path, Object value, byte type) throws IOException;

	/** Sets an Integer value. */
	void setValue(String[] path, int value) throws IOException;

	void delete(String[] path) throws IOException;

	/** The names of the node's children, or null when there is no such node. */
	String[] list(String[] path, byte mode) throws IOException;

	/** Moves the node at path under the node at parentPath, keeping its name. */
	void move(String[] path, String[] parentPath) throws IOException;

	void save() throws IOException;
}
