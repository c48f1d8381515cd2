/*
 * Stand-in for the maker's EventProperties, which cannot be had here. A HashMap, so that
 * new Event(topic, props) picks the Map constructor.
 */
package com.zalnoren.mbs.services.eventadmin;

import java.util.HashMap;

public class EventProperties extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public EventProperties(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}
}
