/*
 * Stand-in for the maker's TimerListener interface, which cannot be had here.
 */
package com.zalnoren.util.timer;

public interface TimerListener {

	void timer(int event);
}
