/*
 * Turns activity lifecycle signals into app-level analytics actions. AppStartup is sent when an
 * activity becomes visible with none visible before, preceded once by AppInstall and RegisterPush
 * if trackInstall was called. AppSentToBackground is sent when the last visible activity leaves.
 * The two signal handlers share _startedActivities under its own lock, and
 * _shouldDispatchStartupEvent is re-armed each time the list empties. activityCreated forwards the
 * application launch to the tracker only on its first call.
 */
package com.albevio.dexter.android.walsworth.analytics;

import android.app.Activity;
import android.content.Context;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.analytics.metrics.AppMetrics;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.ActivityLifecycleService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class is used to send out analytics app state events.  Events handled include app install, startup, and
 * being sent to the background.
 */
@Singleton
public class AnalyticsAppEvents {

    /**
     * Built from the project id; each tracked action takes its payload map from it.
     */
    private final AppMetrics _appMetrics;
    /**
     * Holds one entry per start or resume still unmatched by a pause or stop, so an activity's
     * name can appear twice at once.
     */
    private final List<String> _startedActivities;
    private final AtomicBoolean _shouldDispatchStartupEvent = new AtomicBoolean(true);
    private final AtomicBoolean _needsContext = new AtomicBoolean(true);
    private boolean _needsInstall = false;

    @Inject SettingsService _settingsService;
    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject AnalyticsTracker _tracker;

    @Inject
    public AnalyticsAppEvents() {
        // The fields must be filled before the next line reads _settingsService and the signal
        // registrations read _activityLifecycleService.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _appMetrics = new AppMetrics(_settingsService.getProjectId());

        _startedActivities = new LinkedList<String>();

        // The handler fields are instance initializers, which Java runs before this constructor
        // body, so they are non-null here.
        _activityLifecycleService.getActivityStartedSignal().add(_activityStartResumeHandler);
        _activityLifecycleService.getActivityResumedSignal().add(_activityStartResumeHandler);
        _activityLifecycleService.getActivityPausedSignal().add(_activityPauseStopHandler);
        _activityLifecycleService.getActivityStoppedSignal().add(_activityPauseStopHandler);
    }

    public void activityCreated(Context applicationContext) {
        // getAndSet makes only the first caller, on any thread, forward the launch.
        if (_needsContext.getAndSet(false)) {
            _tracker.trackApplicationLaunched(applicationContext);
        }
    }

    /**
     * If this is launch after install you should call this method before the first activity is started.
     */
    public void trackInstall() {
        _needsInstall = true;
    }

    /**
     * Send an application startup event to analytics if this is the first visible activity.
     */
    private final Signal.Handler<Activity> _activityStartResumeHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            _tracker.onActivityResume(activity);
            synchronized (_startedActivities) {
                _startedActivities.add(activity.getLocalClassName());

                // Start and resume both reach this point, but getAndSet lets only the first one
                // after launch or after backgrounding send AppStartup.
                if (_shouldDispatchStartupEvent.getAndSet(false)) {
                    Map<String, Object> stateObject = _appMetrics.getMapForObject();

                    // AppInstall and RegisterPush go out before AppStartup with the same map, and
                    // clearing the flag keeps them to one foreground period.
                    if(_needsInstall){
                        _tracker.trackAction("AppInstall", stateObject);
                        _tracker.trackAction("RegisterPush", stateObject);
                        _needsInstall = false;
                    }
                    _tracker.trackAction("AppStartup", stateObject);
                }
            }
        }
    };

    /**
     * Send an application sent-to-background event if there are no more visible activities.
     */
    private final Signal.Handler<Activity> _activityPauseStopHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            _tracker.onActivityPause();
            synchronized (_startedActivities) {
                // List.remove removes one occurrence, so the entries balance out. For example, A
                // started gives [A], resumed gives [A, A], paused gives [A], and stopped gives [],
                // which sends the background event.
                _startedActivities.remove(activity.getLocalClassName());

                if (_startedActivities.size() == 0) {
                    // Re-arms the startup event so the next start or resume counts as a return to
                    // the foreground.
                    _shouldDispatchStartupEvent.set(true);
                    Map<String, Object> stateObject = _appMetrics.getMapForObject();

                    _tracker.trackAction("AppSentToBackground", stateObject);
                }
            }
        }
    };
}
