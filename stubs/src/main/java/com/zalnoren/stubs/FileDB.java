/*
 * Stand-in for the maker's hierarchical database: a tree of named, typed nodes kept in memory and
 * written to one file (Java serialization) after every change and on release.
 */
package com.zalnoren.stubs;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

class FileDB implements DB {

	static final int DICTIONARY = 20;

	/** One stored node; a Dictionary value is kept as its entries. */
	static class Node implements Serializable {
		private static final long serialVersionUID = 1L;
		String name;
		int type;
		Object value;
		Node parent;
		ArrayList<Node> children = new ArrayList<Node>();

		Node(String name, Node parent) {
			this.name = name;
			this.parent = parent;
		}

		Node child(String childName) {
			for (Node n : children) {
				if (n.name.equals(childName)) {
					return n;
				}
			}
			return null;
		}
	}

	private final File file;
	private final ReentrantLock lock = new ReentrantLock();
	private Node root;

	FileDB(File file) throws IOException {
		this.file = file;
		if (file.exists() && file.length() > 0) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				root = (Node) in.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException("Unreadable database " + file, e);
			}
		} else {
			root = new Node("", null);
		}
	}

	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}

	synchronized Node find(String[] path, boolean create) {
		Node n = root;
		for (int i = 0; i < path.length && path[i] != null; i++) {
			Node c = n.child(path[i]);
			if (c == null) {
				if (!create) {
					return null;
				}
				c = new Node(path[i], n);
				n.children.add(c);
			}
			n = c;
		}
		return n;
	}

	public DBNode getNode(String[] path) {
		return new FileDBNode(this, find(path, false));
	}

	public boolean isPresent(String[] path) {
		return find(path, false) != null;
	}

	public synchronized int getType(String[] path) {
		Node n = find(path, false);
		return n == null ? 0 : n.type;
	}

	public synchronized Object getValue(String[] path) {
		Node n = find(path, false);
		return n == null ? null : valueOf(n);
	}

	synchronized Object valueOf(Node n) {
		if (n.type == DICTIONARY && n.value != null) {
			return new Hashtable((Map) n.value);
		}
		return n.value;
	}

	public synchronized void getValue(String[] path, Dictionary into) {
		Node n = find(path, false);
		if (n != null && n.type == DICTIONARY && n.value != null) {
			for (Iterator it = ((Map) n.value).entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				into.put(e.getKey(), e.getValue());
			}
		}
	}

	public synchronized void setValue(String[] path, Object value, byte type) throws IOException {
		set(find(path, true), value, type);
	}

	public synchronized void setValue(String[] path, int value) throws IOException {
		set(find(path, true), Integer.valueOf(value), 4);
	}

	synchronized void set(Node n, Object value, int type) throws IOException {
		if (type == DICTIONARY && value instanceof Dictionary) {
			LinkedHashMap entries = new LinkedHashMap();
			Dictionary d = (Dictionary) value;
			for (Enumeration e = d.keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				entries.put(key, d.get(key));
			}
			value = entries;
		}
		n.type = type;
		n.value = value;
		save();
	}

	public synchronized void delete(String[] path) throws IOException {
		Node n = find(path, false);
		if (n != null) {
			remove(n);
		}
	}

	synchronized void remove(Node n) throws IOException {
		if (n.parent != null) {
			n.parent.children.remove(n);
			n.parent = null;
			save();
		}
	}

	public synchronized String[] list(String[] path, byte mode) {
		Node n = find(path, false);
		if (n == null) {
			return null;
		}
		String[] names = new String[n.children.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = n.children.get(i).name;
		}
		return names;
	}

	public synchronized void move(String[] path, String[] parentPath) throws IOException {
		Node n = find(path, false);
		if (n == null || n.parent == null) {
			throw new IOException("No node to move at " + java.util.Arrays.toString(path));
		}
		Node target = find(parentPath, true);
		Node old = target.child(n.name);
		if (old == n) {
			return;
		}
		if (old != null) {
			target.children.remove(old);
		}
		n.parent.children.remove(n);
		n.parent = target;
		target.children.add(n);
		save();
	}

	/** Writes the whole tree to the file. */
	public synchronized void save() throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		File tmp = new File(file.getPath() + ".tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
			out.writeObject(root);
		}
		if (!tmp.renameTo(file)) {
			file.delete();
			if (!tmp.renameTo(file)) {
				throw new IOException("Could not write " + file);
			}
		}
	}
}
