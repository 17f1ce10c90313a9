/* Stand-in for the maker's platform library, which cannot be had: only what the agent calls. */
package com.zalnoren.util.threadpool;

public interface ThreadPoolManager {
	void execute(Runnable task, String name);
}
