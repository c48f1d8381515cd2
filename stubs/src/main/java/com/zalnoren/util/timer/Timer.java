/*
 * Stand-in for the maker's Timer service interface, which cannot be had here.
 */
package com.zalnoren.util.timer;

public interface Timer {

	/** Calls listener.timer(event) after the given number of seconds, unless removed first. */
	void notifyAfter(TimerListener listener, int seconds, int event);

	void removeListener(TimerListener listener, int event);
}
