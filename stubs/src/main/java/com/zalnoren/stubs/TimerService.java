/*
 * Stand-in for the maker's Timer service: calls listener.timer(event) after the given seconds
 * unless the same listener and event are removed first.
 */
package com.zalnoren.stubs;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class TimerService implements Timer {

	private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> {
		Thread t = new Thread(r, "Timer");
		t.setDaemon(true);
		return t;
	});
	private final HashMap<Key, ScheduledFuture<?>> pending = new HashMap<Key, ScheduledFuture<?>>();

	private static final class Key {
		final TimerListener listener;
		final int event;

		Key(TimerListener listener, int event) {
			this.listener = listener;
			this.event = event;
		}

		public boolean equals(Object o) {
			return (o instanceof Key) && ((Key) o).listener == listener && ((Key) o).event == event;
		}

		public int hashCode() {
			return System.identityHashCode(listener) * 31 + event;
		}
	}

	public synchronized void notifyAfter(final TimerListener listener, int seconds, final int event) {
		final Key key = new Key(listener, event);
		ScheduledFuture<?> old = pending.put(key, executor.schedule(() -> {
			synchronized (TimerService.this) {
				pending.remove(key);
			}
			listener.timer(event);
		}, seconds, TimeUnit.SECONDS));
		if (old != null) {
			old.cancel(false);
		}
	}

	public synchronized void removeListener(TimerListener listener, int event) {
		ScheduledFuture<?> f = pending.remove(new Key(listener, event));
		if (f != null) {
			f.cancel(false);
		}
	}

	void close() {
		executor.shutdownNow();
	}
}
