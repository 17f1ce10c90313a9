/* Stand-in for the maker's platform library, which cannot be had: only what the agent calls. */
package com.zalnoren.util.timer;

public interface TimerListener {
	void timer(int event);
}
