/*
 * Stand-in for the maker's ThreadPoolManager service interface, which cannot be had here.
 */
package com.zalnoren.util.threadpool;

public interface ThreadPoolManager {

	/** Runs the task on a pooled thread carrying the given name. */
	void execute(Runnable task, String name);
}
