/*
 * Wraps a Runnable so each run is timed, and runs on the main thread that take 17 ms or more are
 * logged.
 */
package com.albevio.dexter.android.walsworth.utils.performance;

public class DpsRunnable implements Runnable {
    private final DpsTimeTracker _timeTracker;
    private final Runnable _runnable;
    private final int EXECUTION_THRESHOLD = 17;

    public DpsRunnable(Runnable runnable) {
        _runnable = runnable;
        // The log label is fixed for each wrapper and uses the wrapped runnable's class name.
        _timeTracker = new DpsTimeTracker("DpsRunnable: " + _runnable.getClass().getName(), true, EXECUTION_THRESHOLD);
    }

    @Override
    public void run() {
        _timeTracker.start();
        _runnable.run();
        _timeTracker.end();
    }
}
