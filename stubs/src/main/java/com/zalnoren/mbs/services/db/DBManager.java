/*
 * Stand-in for the maker's hierarchical DB manager service interface, which cannot be had here.
 */
package com.zalnoren.mbs.services.db;

import java.io.File;
import java.io.IOException;

public interface DBManager {

	/** The named database, kept in the manager's own data area. */
	DB getCustomDB(String name) throws IOException;

	/** The named database, kept in the given file. */
	DB getCustomDB(String name, File file) throws IOException;

	/** Releases the named database; its contents are written out. */
	void ungetCustomDB(String name) throws IOException;
}
