/*
 * Stand-in for the maker's database node: a view of one FileDB node, or of none (not valid).
 */
package com.zalnoren.stubs;

import com.zalnoren.mbs.services.db.DBNode;

import java.io.IOException;
import java.util.List;

class FileDBNode implements DBNode {

	private final FileDB db;
	private final FileDB.Node node;

	FileDBNode(FileDB db, FileDB.Node node) {
		this.db = db;
		this.node = node;
	}

	private DBNode wrap(FileDB.Node n) {
		return n == null ? null : new FileDBNode(db, n);
	}

	public boolean isValid() {
		return node != null;
	}

	public String getName() {
		return node.name;
	}

	public int getType() {
		return node == null ? 0 : node.type;
	}

	public Object getValue() {
		return node == null ? null : db.valueOf(node);
	}

	public int getIntValue() {
		return (node != null && node.value instanceof Integer) ? ((Integer) node.value).intValue() : 0;
	}

	public void setValue(Object value, int type) throws IOException {
		db.set(node, value, type);
	}

	public DBNode firstChild() {
		synchronized (db) {
			return (node == null || node.children.isEmpty()) ? null : wrap(node.children.get(0));
		}
	}

	public DBNode next() {
		synchronized (db) {
			if (node == null || node.parent == null) {
				return null;
			}
			List<FileDB.Node> siblings = node.parent.children;
			int i = siblings.indexOf(node);
			return (i < 0 || i + 1 >= siblings.size()) ? null : wrap(siblings.get(i + 1));
		}
	}

	public DBNode parent() {
		return node == null ? null : wrap(node.parent);
	}

	public DBNode find(String name) {
		synchronized (db) {
			return node == null ? null : wrap(node.child(name));
		}
	}

	public void delete() throws IOException {
		if (node != null) {
			db.remove(node);
		}
	}
}
