package com.albevio.dexter.android.walsworth.utils.concurrent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public class PrioritizedTaskSchedulerTest {

	/** Keeps what it is given until the test runs it. */
	private static class ManualExecutor implements Executor {
		final LinkedList<Runnable> pending = new LinkedList<Runnable>();

		@Override
		public void execute(Runnable command) {
			pending.add(command);
		}
	}

	private static Runnable task(final String name, final List<String> ran) {
		return new Runnable() {
			@Override
			public void run() {
				ran.add(name);
			}
		};
	}

	@Test
	public void runsAtMostMaxAtOnceThenWaitingTasksBySmallestPriorityAfterReprioritising() {
		ManualExecutor executor = new ManualExecutor();
		PrioritizedTaskScheduler<Integer, Runnable> scheduler = new PrioritizedTaskScheduler<Integer, Runnable>(executor, 1);
		List<String> ran = new ArrayList<String>();

		Runnable a = task("a", ran);
		Runnable b = task("b", ran);
		scheduler.schedule(a, 5);
		scheduler.schedule(b, 3);
		scheduler.schedule(task("c", ran), 1);
		scheduler.schedule(task("d", ran), 2);
		// b waits: scheduling it again only moves it ahead
		scheduler.schedule(b, 0);
		// a runs: scheduling it again changes nothing
		scheduler.schedule(a, 9);

		assertEquals(1, executor.pending.size());

		while (!executor.pending.isEmpty()) {
			executor.pending.removeFirst().run();
			// each finished task lets exactly one waiting task start
			assertEquals(ran.size() < 4 ? 1 : 0, executor.pending.size());
		}

		assertEquals(Arrays.asList("a", "b", "c", "d"), ran);
	}
}
