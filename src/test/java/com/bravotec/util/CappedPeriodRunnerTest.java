package com.bravotec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The map asks for the nearby drivers through a runner capped at one run a second: a call inside
 * the period is deferred, and of the deferred calls only the latest runs.
 */
public class CappedPeriodRunnerTest {

	/** A runner on a clock the test sets, so the rule does not depend on real timing. */
	private static class ClockedRunner extends CappedPeriodRunner {
		volatile long now;

		ClockedRunner(long delay) {
			super(delay);
		}

		@Override
		protected long getTime() {
			return now;
		}
	}

	private static Runnable task(final List<String> ran, final String name, final CountDownLatch done) {
		return () -> {
			ran.add(name);
			if (done != null)
				done.countDown();
		};
	}

	@Test
	public void runsAtOnceThenDefersAndKeepsOnlyTheLatestPendingTask() throws Exception {
		final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
		CountDownLatch done = new CountDownLatch(1);
		ClockedRunner runner = new ClockedRunner(20);
		// Holding the runner's lock keeps the waiting thread from taking the pending task before
		// all three calls are made.
		synchronized (runner) {
			runner.now = 1000;
			runner.run(task(ran, "first", null));
			assertEquals("[first]", ran.toString());
			runner.now = 1010;
			runner.run(task(ran, "second", null));
			// Exactly one period later is still inside it.
			runner.now = 1020;
			runner.run(task(ran, "third", done));
			assertEquals("[first]", ran.toString());
		}
		assertTrue("the pending task did not run", done.await(5, TimeUnit.SECONDS));
		assertEquals("[first, third]", ran.toString());

		// After the period a call runs at once again.
		runner.now = 2000;
		runner.run(task(ran, "fourth", null));
		assertEquals("[first, third, fourth]", ran.toString());
	}
}
