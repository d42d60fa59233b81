package com.albevio.dexter.android.walsworth.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.performance.DpsRunnable;

import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helper functions for doing thread management on the UI thread.
 *
 */
@Singleton
public class ThreadUtils  {
	// When performance logging is enabled, each incoming Runnable is wrapped in a DpsRunnable before posting.
	// The map keeps the wrapper for each original Runnable so it can be removed from the Handler later.
	// The keys (original Runnables) are weakly held.
	private static final WeakHashMap<Runnable, DpsRunnable> _runnableMap = new WeakHashMap<Runnable, DpsRunnable>();

	private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * Creates a thread factory whose threads are named "name-Thread-n".
	 * @param name the prefix for the thread names
	 * @return the thread factory
	 */
	public static ThreadFactory getNamedThreadFactory(final String name) {
		// Each factory has its own counter, so names restart at 0 per pool, for example
		// NetworkExecutor-Thread-0, NetworkExecutor-Thread-1.
		return new ThreadFactory() {
			private int count = 0;
			@Override
			public Thread newThread(Runnable r) {
				final Thread thread = Executors.defaultThreadFactory().newThread(r);
				thread.setName(name + "-Thread-" + count++);
				return thread;
			}
		};
	}

	@Inject
	public ThreadUtils() {
	}

	/**
	 * @return true if the current thread is the main thread.  Uses Looper.myLooper()
	 */
	public boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public void runOnUiThread(Runnable runnable) {
		Runnable actualRunnable = runnable;
		// The wrapper is stored under the original runnable so it can be found later to remove the
		// posted wrapper.
		if (DpsLogCategory.PERFORMANCE.isEnabled()) {
			synchronized (_runnableMap) {
				actualRunnable = new DpsRunnable(runnable);
				_runnableMap.put(runnable, (DpsRunnable)actualRunnable);
			}
		}
		// On the main thread the runnable runs synchronously, before this method returns.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			actualRunnable.run();
			if (actualRunnable != runnable) {
				forgetWrapper(runnable, actualRunnable);
			}
		} else {
			_uiHandler.post(actualRunnable);
			if (actualRunnable != runnable) {
				forgetWrapperAfter(runnable, actualRunnable, 0);
			}
		}
	}

	/** Posted behind the wrapper, so the entry goes once the wrapper has run. */
	private static void forgetWrapperAfter(final Runnable runnable, final Runnable wrapper, long delayMillis) {
		_uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				forgetWrapper(runnable, wrapper);
			}
		}, delayMillis);
	}

	private static void forgetWrapper(Runnable runnable, Runnable wrapper) {
		synchronized (_runnableMap) {
			if (_runnableMap.get(runnable) == wrapper) {
				_runnableMap.remove(runnable);
			}
		}
	}

	public void postOnUiThread(Runnable runnable, long delayMillis, boolean removeCallbacks) {
		Runnable actualRunnable = runnable;
		// With logging on, the previously posted wrapper must be looked up, because removing the
		// original runnable would not match it.
		if(removeCallbacks) {
			if (DpsLogCategory.PERFORMANCE.isEnabled()) {
				synchronized (_runnableMap) {
					actualRunnable = _runnableMap.get(runnable);
					if(actualRunnable != null) {
						_runnableMap.remove(runnable);
					}
				}
			}
			_uiHandler.removeCallbacks(actualRunnable);
		}

		// A new wrapper replaces any earlier mapping, so only the latest post can be removed
		// later.
		if (DpsLogCategory.PERFORMANCE.isEnabled()) {
			synchronized (_runnableMap) {
				actualRunnable = new DpsRunnable(runnable);
				_runnableMap.put(runnable, (DpsRunnable)actualRunnable);
			}
		}

		// A zero or negative delay posts without delay.
		if (delayMillis > 0) {
			_uiHandler.postDelayed(actualRunnable, delayMillis);
		} else {
			_uiHandler.post(actualRunnable);
		}
		if (actualRunnable != runnable) {
			forgetWrapperAfter(runnable, actualRunnable, delayMillis);
		}
	}

	/** Ensure that the runnable is run on the UI thread */
	public void post(View view, Runnable runnable) {
		// Queued through the view rather than run inline, even on the main thread.
		view.post(runnable);
	}

	public void removeUiThreadRunnable(Runnable runnable) {
		Runnable actualRunnable = runnable;
		if (DpsLogCategory.PERFORMANCE.isEnabled()) {
			synchronized (_runnableMap) {
				actualRunnable = _runnableMap.get(runnable);
				if(actualRunnable != null) {
					_runnableMap.remove(runnable);
				}
			}
		}

		// Null when logging is on and no wrapper was recorded; then nothing is removed.
		if(actualRunnable != null) {
			_uiHandler.removeCallbacks(actualRunnable);
		}
	}
}
