/*
 * Tells the New Relic application state monitor that an activity has started or stopped, each time
 * this fragment starts or stops.
 */
package com.albevio.dexter.android.walsworth.placeholder;

import android.support.v4.app.Fragment;

import com.newrelic.agent.android.background.ApplicationStateMonitor;

public class SdcardBrowserFragment extends Fragment {
    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart, so the base Fragment lifecycle finishes before the monitor is
        // told.
        ApplicationStateMonitor.getInstance().activityStarted();
    }
    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
