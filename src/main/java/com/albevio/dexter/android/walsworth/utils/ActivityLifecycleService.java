/*
 * Turns the application's activity lifecycle callbacks into signals that other code can subscribe
 * to. The constructor registers an inner listener with the application and creates one signal per
 * event from the factory. Each callback then dispatches either the activity or an ActivityBundle
 * (the activity paired with its Bundle) on the matching signal. The service is a singleton, so all
 * subscribers share the same signals. The getters return the started, resumed, paused and stopped
 * signals typed as Signal.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides signals for various lifecycle events for Android Activities.
 */
@Singleton
public class ActivityLifecycleService {

    /**
     * Held as SignalImpl so the inner listener can call dispatch on them; the getters hand them
     * out typed as Signal.
     */
    private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;

    private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;

    private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;

    private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;

    private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;

    private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;

    private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;

    private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;

    @Inject
    public ActivityLifecycleService(MainApplication app, SignalFactory signalFactory) {

        // Registering on the application means the listener hears callbacks for every activity in
        // the process, not only one.
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());

        _activityCreatedSignal = signalFactory.createSignal();
        _activityStartedSignal = signalFactory.createSignal();
        _activityResumedSignal = signalFactory.createSignal();
        _activityPostResumedSignal = signalFactory.createSignal();
        _activityPausedSignal = signalFactory.createSignal();
        _activityStoppedSignal = signalFactory.createSignal();
        _activitySaveInstanceStateSignal = signalFactory.createSignal();
        _activityDestroyedSignal = signalFactory.createSignal();
    }

    public Signal<Activity> getActivityStartedSignal() {
        return _activityStartedSignal;
    }

    public Signal<Activity> getActivityResumedSignal() {
        return _activityResumedSignal;
    }
    public Signal<Activity> getActivityPausedSignal() {
        return _activityPausedSignal;
    }

    public Signal<Activity> getActivityStoppedSignal() {
        return _activityStoppedSignal;
    }

    /**
     * Non-static inner class so each callback can reach the enclosing service's signal fields.
     * Each callback forwards to one signal, except onActivityResumed, which fires two.
     */
    private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onActivityCreated(Activity activity,
                                      Bundle savedInstanceState) {
            // savedInstanceState is null on a fresh start and non-null when the activity is being
            // recreated, so listeners can use the bundle to tell the two cases apart.
            _activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onActivityStarted(Activity activity) {
            _activityStartedSignal.dispatch(activity);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onActivityResumed(Activity activity) {
            // The post-resumed signal is dispatched only after the resumed dispatch call has
            // returned, giving listeners a second hook for the same activity.
            _activityResumedSignal.dispatch(activity);
            _activityPostResumedSignal.dispatch(activity);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onActivityPaused(Activity activity) {
            _activityPausedSignal.dispatch(activity);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onActivityStopped(Activity activity) {
            _activityStoppedSignal.dispatch(activity);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // outState is the Bundle the activity writes its state into, so entries listeners add
            // here come back in onActivityCreated when the activity is recreated.
            _activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onActivityDestroyed(Activity activity) {
            _activityDestroyedSignal.dispatch(activity);
        }

    }

    /**
     * Pairs an activity with a Bundle because a signal carries a single value; the bundle may be
     * null, as on a first creation.
     */
    public static class ActivityBundle {
        public final Activity activity;
        public final Bundle bundle;

        public ActivityBundle(Activity activity, Bundle bundle) {
            this.activity = activity;
            this.bundle = bundle;
        }
    }

}
