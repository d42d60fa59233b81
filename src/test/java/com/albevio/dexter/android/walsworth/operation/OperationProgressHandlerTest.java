/*
 * Checks that an OperationProgressWheel bound to an active operation passes that operation's
 * progress to the wheel from its first value, zero, onward. The test builds an operation whose
 * work does nothing and wires its four collaborators by hand from the application's Dagger graph.
 * It then calls postConstruct, makes the operation active with progress 0 and only after that
 * binds it to a new wheel. A Robolectric shadow on ProgressWheel replaces both progress setters
 * and records every value into one static list, which the test clears first and then polls through
 * AppHost.idleUntil.
 */
package com.albevio.dexter.android.walsworth.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.collectionview.view.OperationProgressWheel;
import com.albevio.dexter.android.walsworth.collectionview.view.ProgressWheel;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.start.AppHost;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import dagger.ObjectGraph;

/**
 * An operation's progress as the app's progress wheel is given it: each value at once, 0 included.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OperationProgressHandlerTest.ShownProgress.class,
		instrumentedPackages = "com.albevio.dexter.android.walsworth.collectionview.view")
public class OperationProgressHandlerTest {

	/**
	 * Current progress is the fraction times 100, truncated to a long, out of a fixed maximum of
	 * 100; for example, 0.5 gives 50 of 100 with a percent of 0.5.
	 */
	private static OperationProgress progress(final double percent) {
		return new OperationProgress() {
			@Override
			public long getCurrentProgress() {
				return (long) (percent * 100);
			}

			@Override
			public long getMaxProgress() {
				return 100;
			}

			@Override
			public double getProgressPercent() {
				return percent;
			}
		};
	}

	@Test
	public void theWheelShowsAnActiveOperationsOwnProgressFromZeroOn() throws Exception {
		ObjectGraph graph = ((MainApplication) RuntimeEnvironment.getApplication()).getApplicationGraph();
		// doWork is empty, so only the state and progress that the test sets reach the wheel.
		Operation<OperationProgress> operation = new Operation<OperationProgress>(false) {
			@Override
			protected void doWork() {
			}
		};
		// The fields are assigned directly rather than injected, and postConstruct below runs only
		// after all four are set.
		operation._signalFactory = graph.get(SignalFactory.class);
		operation._executor = graph.get(BackgroundExecutor.class);
		operation._threadUtils = graph.get(ThreadUtils.class);
		operation._operationManager = graph.get(OperationManager.class);
		operation.postConstruct();
		operation.setState(OperationState.ACTIVE);
		operation.setProgress(progress(0));

		// The list is static and shared by every shadow instance, so it is cleared before the
		// wheel exists; values left by an earlier test would otherwise count toward the waits
		// below.
		final List<Float> shown = ShownProgress.values;
		shown.clear();
		OperationProgressWheel wheel = new OperationProgressWheel(RuntimeEnvironment.getApplication(), null);
		wheel.setOperation(operation);
		// Waits up to 5000 ms for the first value, which is the 0 set before the wheel was bound.
		assertTrue(AppHost.idleUntil(shownAtLeast(shown, 1), 5000));
		operation.updateProgress(progress(0.5));
		// The message shows the values recorded so far if the second one does not arrive in time.
		assertTrue(String.valueOf(shown), AppHost.idleUntil(shownAtLeast(shown, 2), 5000));
		// Idling a further 500 ms lets any late or repeated values arrive, so the exact comparison
		// below also catches duplicates and not just a missing value.
		AppHost.idle(500);
		assertEquals(Arrays.asList(0f, 0.5f), shown);
	}

	/** Records each progress value that the wheel is given, with or without animation. */
	@Implements(ProgressWheel.class)
	public static class ShownProgress extends ShadowView {
		/**
		 * A copy-on-write list lets the test take its size and compare it while values are being
		 * added, without a ConcurrentModificationException.
		 */
		static final List<Float> values = new CopyOnWriteArrayList<>();

		/**
		 * Neither shadowed setter reaches the real ProgressWheel code; each only appends its
		 * value, so animated and immediate updates are recorded alike.
		 */
		@Implementation
		protected void setProgress(float progress) {
			values.add(progress);
		}

		@Implementation
		protected void setImmediateProgress(float progress) {
			values.add(progress);
		}
	}

	/**
	 * The poll condition for AppHost.idleUntil is true once at least count values have been
	 * recorded.
	 */
	private static Callable<Boolean> shownAtLeast(final List<Float> shown, final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shown.size() >= count;
			}
		};
	}
}
