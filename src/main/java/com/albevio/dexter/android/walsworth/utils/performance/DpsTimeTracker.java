/*
 * Measures elapsed uptime between start() and end() and logs a verbose performance message when it
 * reaches the threshold. Both calls do nothing unless the PERFORMANCE log category is enabled, and
 * start() must come before end() on the same instance.
 */
package com.albevio.dexter.android.walsworth.utils.performance;

import android.os.Looper;
import android.os.SystemClock;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

public class DpsTimeTracker {

    private final String _description;
    private final boolean _uiThreadOnly;
    private final int _durThreshold;
    /**
     * A second start() before end() overwrites this value.
     */
    private long _startTime = 0;

    public DpsTimeTracker(String description, boolean uiThreadOnly, int durThreshold) {
        _description = description;
        _uiThreadOnly = uiThreadOnly;
        _durThreshold = durThreshold;
    }

    public void start() {
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            _startTime = SystemClock.uptimeMillis();
        }
    }

    public void end() {
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            boolean willLog = true;
            if (_uiThreadOnly) {
                // Compares loopers to detect the main thread, so timings taken on other threads
                // are dropped.
                willLog = Looper.getMainLooper() == Looper.myLooper();
            }

            if (willLog) {
                long dur = SystemClock.uptimeMillis() - _startTime;
                // With a threshold of 17, a duration of 16 logs nothing and a duration of 17 logs.
                if (dur >= _durThreshold) {
                    DpsLog.v(DpsLogCategory.PERFORMANCE, "DpsTimeTracker: %s = %d ms", _description, dur);
                }
            }
        }
    }

}
