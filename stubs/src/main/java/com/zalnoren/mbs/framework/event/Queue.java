/*
 * Stand-in for the maker's event Queue, which cannot be had here: a plain FIFO. Callers lock and
 * wait on it themselves.
 */
package com.zalnoren.mbs.framework.event;

import java.util.ArrayDeque;

public class Queue {

	private final ArrayDeque<Object> items;

	public Queue(int initialCapacity) {
		items = new ArrayDeque<Object>(initialCapacity);
	}

	public void put(Object item) {
		items.addLast(item);
	}

	/** The oldest item, or null when the queue is empty. */
	public Object get() {
		return items.pollFirst();
	}

	public int size() {
		return items.size();
	}
}
