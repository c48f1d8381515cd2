/*
 * Stand-in for the maker's DBManager service: named FileDB databases, kept in this bundle's data
 * area unless a file is given.
 */
package com.zalnoren.stubs;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.osgi.framework.BundleContext;

class FileDBManager implements DBManager {

	private final BundleContext bc;
	private final HashMap<String, FileDB> open = new HashMap<String, FileDB>();

	FileDBManager(BundleContext bc) {
		this.bc = bc;
	}

	public DB getCustomDB(String name) throws IOException {
		return getCustomDB(name, bc.getDataFile(name + ".db"));
	}

	public synchronized DB getCustomDB(String name, File file) throws IOException {
		FileDB db = open.get(name);
		if (db == null) {
			db = new FileDB(file);
			open.put(name, db);
		}
		return db;
	}

	public synchronized void ungetCustomDB(String name) throws IOException {
		FileDB db = open.remove(name);
		if (db != null) {
			db.save();
		}
	}
}
