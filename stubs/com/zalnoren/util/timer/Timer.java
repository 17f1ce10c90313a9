/* Stand-in for the maker's platform library, which cannot be had: only what the agent calls. */
package com.zalnoren.util.timer;

public interface Timer {
	/** Calls listener.timer(event) once after the given seconds. */
	void notifyAfter(TimerListener listener, int seconds, int event);

	/** Calls listener.timer(event) after periodMillis; type 0 is a one-time notification. */
	void addNotifyListener(TimerListener listener, int priority, int type, long periodMillis, int event);
}
