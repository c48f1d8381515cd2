/*
 * Stand-in for the maker's int-keyed hash table, which cannot be had here.
 */
package com.zalnoren.util.hash;

import java.util.HashMap;

public class HashIntObjNS {

	private final HashMap<Integer, Object> map;

	public HashIntObjNS(int initialCapacity) {
		map = new HashMap<Integer, Object>(initialCapacity);
	}

	public Object put(int key, Object value) {
		return map.put(Integer.valueOf(key), value);
	}
}
