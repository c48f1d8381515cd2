/*
 * Stand-in for the maker's ThreadPoolManager service: pooled daemon threads, each task run under
 * the name it is given.
 */
package com.zalnoren.stubs;

import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class Pool implements ThreadPoolManager {

	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});

	public void execute(final Runnable task, final String name) {
		executor.execute(() -> {
			Thread t = Thread.currentThread();
			String old = t.getName();
			t.setName(name);
			try {
				task.run();
			} finally {
				t.setName(old);
			}
		});
	}

	void close() {
		executor.shutdownNow();
	}
}
