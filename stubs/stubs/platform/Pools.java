/* Stand-in for the maker's Timer and ThreadPoolManager services. */
package stubs.platform;

import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Pools implements Timer, ThreadPoolManager {
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private final ExecutorService pool = Executors.newCachedThreadPool();

	public void notifyAfter(TimerListener listener, int seconds, int event) {
		notify(listener, seconds * 1000L, event);
	}

	public void addNotifyListener(TimerListener listener, int priority, int type, long periodMillis, int event) {
		notify(listener, periodMillis, event);
	}

	private void notify(final TimerListener listener, long millis, final int event) {
		timer.schedule(new Runnable() {
			public void run() {
				execute(new Runnable() {
					public void run() {
						listener.timer(event);
					}
				}, "Timer event " + event);
			}
		}, millis, TimeUnit.MILLISECONDS);
	}

	public void execute(final Runnable task, final String name) {
		pool.execute(new Runnable() {
			public void run() {
				Thread.currentThread().setName(name);
				task.run();
			}
		});
	}

	void shutdown() {
		timer.shutdownNow();
		pool.shutdownNow();
	}
}
