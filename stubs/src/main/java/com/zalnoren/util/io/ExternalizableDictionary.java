/*
 * Stand-in for the maker's ExternalizableDictionary, which cannot be had here: a Dictionary whose
 * keys and elements enumerate in the same (insertion) order.
 */
package com.zalnoren.util.io;

import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.LinkedHashMap;

public class ExternalizableDictionary extends Dictionary implements Cloneable {

	private LinkedHashMap map;

	public ExternalizableDictionary(int initialCapacity, float loadFactor) {
		map = new LinkedHashMap(initialCapacity, loadFactor);
	}

	public ExternalizableDictionary(int initialCapacity) {
		map = new LinkedHashMap(initialCapacity);
	}

	public ExternalizableDictionary() {
		map = new LinkedHashMap();
	}

	public synchronized Enumeration keys() {
		return Collections.enumeration(new java.util.ArrayList(map.keySet()));
	}

	public synchronized Enumeration elements() {
		return Collections.enumeration(new java.util.ArrayList(map.values()));
	}

	public synchronized Object get(Object key) {
		return map.get(key);
	}

	public synchronized Object put(Object key, Object value) {
		if (key == null || value == null) {
			throw new NullPointerException();
		}
		return map.put(key, value);
	}

	public synchronized Object remove(Object key) {
		return map.remove(key);
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized boolean isEmpty() {
		return map.isEmpty();
	}

	public synchronized void clear() {
		map.clear();
	}

	/** Puts every entry of the given dictionary into this one. */
	public synchronized void copyFrom(Dictionary from) {
		for (Enumeration e = from.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			put(key, from.get(key));
		}
	}

	/** A copy of the same class holding the same entries. */
	public synchronized Object clone() {
		try {
			ExternalizableDictionary copy = (ExternalizableDictionary) super.clone();
			copy.map = new LinkedHashMap(map);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public synchronized String toString() {
		return map.toString();
	}
}
