/*
 * Runs a thread, started by the constructor, that every 60 seconds hands each tracked
 * WatchdogListener's checkStatus to the tracked ThreadPoolManager as a separate task. dispose
 * stops the loop and closes both trackers.
 */
package com.zalnoren.mprm.gateway.impl.agent;

import com.zalnoren.mprm.gateway.agent.WatchdogListener;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A watchdog thread that calls every minute the WatchdogListener services
 * available.
 */
final public class Watchdog implements Runnable {

	private boolean active;

	private ServiceTracker tracker, threadPoolTracker;

	public Watchdog(BundleContext bc) {
		tracker = new ServiceTracker(bc, WatchdogListener.class.getName(), null);
		tracker.open();
		threadPoolTracker = new ServiceTracker(bc, ThreadPoolManager.class.getName(), null);
		threadPoolTracker.open();
		synchronized (this) {
			active = true;
		}
		new Thread(this, "Watchdog Thread").start();
	}

	public void run() {
		while (true) {
			synchronized (this) {
				if (active) {
					try {
						wait(60 * 1000);
					} catch (InterruptedException e) {
					}
				}
				// Checked again after waking, because dispose sets active to false and calls
				// notifyAll, so the thread exits without running another round.
				if (!active) {
					return;
				}
			}
			Object[] ws = tracker.getServices();
			if (ws != null && ws.length > 0) {
				final ThreadPoolManager threadPool = (ThreadPoolManager) threadPoolTracker
						.getService();
				// Without a thread pool the round is skipped. A throwable from one listener is
				// swallowed, so it cannot stop the others.
				if (threadPool != null) {
					for (int i = 0; i < ws.length; i++) {
						final WatchdogListener listener = (WatchdogListener) ws[i];
						threadPool.execute(new Runnable() {
							public void run() {
								try {
									listener.checkStatus();
								} catch (Throwable e) {
								}
							}
						}, "Watchdog Check Status Task: " + listener);
					}
				}
			}
		}
	}

	public void dispose() {
		synchronized (this) {
			active = false;
			notifyAll();
		}
		tracker.close();
		threadPoolTracker.close();
	}

}
