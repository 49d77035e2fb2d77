package com.bravotec.util;

import com.torvabex.util.Log;

/**
 * To avoid running a feature too often, this supports running the task at most every X ms, with
 * at most a single pending run
 *  
 */
public class CappedPeriodRunner {
	public static final String TAG = CappedPeriodRunner.class.toString();

	protected long minDelayBetweenExecutions;
	protected long lastRun = -1;
	protected Runnable pending;
	protected boolean killed = false;
	
	/**
	 * Setup to run only at a minimum of every minDelayBetweenExecutions ms
	 * @param minDelayBetweenExecutions
	 */
	public CappedPeriodRunner(long minDelayBetweenExecutions) {
		this.minDelayBetweenExecutions = minDelayBetweenExecutions;
	}
	
	/**
	 * If more than the minimum delay has elapsed from the 
	 * last run, then this is run immediately.
	 * If not, then after the later duration, the last queued
	 * task is scheduled to run
	 * @param run
	 */
	public void run(Runnable run) {
		boolean runNow = false;
		synchronized(this) {
			if (killed)
				return;
			long now = getTime();
			// The comparison is strict, so a call exactly minDelayBetweenExecutions ms after the
			// last run is deferred. lastRun starts at -1, so the first call runs at once.
			if (now > (lastRun + minDelayBetweenExecutions)) {
				lastRun = now;
				runNow = true;
			} else {
				// At most one waiting thread exists at a time. Later calls only replace pending,
				// so only the latest task runs.
				boolean startThread = pending == null;
				pending = run;
				if (startThread) {
					new Thread() {
						public void run() {
							try {	
								// Wakes 1 ms past the allowed time, counted from the starting
								// call's now. For example, lastRun 1000, delay 500 and now 1200
								// give a sleep of 301 ms.
								Thread.sleep(lastRun+minDelayBetweenExecutions+1-now);
							} catch (InterruptedException e) {
							}
							boolean runPending = false;
							Runnable task = null;
							synchronized(CappedPeriodRunner.this) {
								// The period restarts at wake-up, whether or not a task then runs.
								lastRun = getTime();
								if (!killed && pending != null) {
									runPending = true;
									task = pending;
									Log.d(TAG, "~~~~~~~~~~~~~ CappedPeriodRunner pending run at "+getTime());
								}
								pending = null;
							}
							// The task runs outside the lock, so a long task does not block other
							// callers.
							if (runPending)
								task.run();
						}
					}.start();
				}
			}
		}
		if (runNow) {
			Log.d(TAG, "~~~~~~~~~~~~~ CappedPeriodRunner immediate run at "+getTime());
			run.run();
		}
	}
	
	/**
	 * After this, new calls are dropped, and a pending task is discarded when its thread wakes.
	 * Nothing undoes it.
	 */
	public synchronized void destroy() {
		killed = true;
	}
	
	protected long getTime() {
		return System.currentTimeMillis();
	}
}
