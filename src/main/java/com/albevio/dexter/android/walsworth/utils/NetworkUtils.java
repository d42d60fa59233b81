/*
 * Tracks network connectivity for the app and reports changes. Objects register as monitors, and
 * while at least one is registered, a connectivity broadcast receiver keeps a cached NetworkInfo
 * and connected flag up to date. Each change is dispatched as a PropertyChange on a signal.
 * Activities join on resume and leave on pause through lifecycle callbacks set up in the
 * constructor, and isOnline reads the cache while monitored and asks the system otherwise.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkUtils
{
    /**
     * Fetched lazily in updateNetworkInfo and used only for the metered flag in the change log.
     */
    private       ConnectivityManager                                        _connectivityManager;
    /**
     * Cached connected state, read by isOnline only while there are monitors.
     */
    private       boolean                                                    _isConnected = false;
    /**
     * Last NetworkInfo accepted by updateNetworkInfo; null means no active network or none seen
     * yet.
     */
    private       NetworkInfo                                                _networkInfo = null;
    /**
     * A set, so adding one object twice counts once and a single stop call removes it.
     */
    private final Set<Object>                                                _networkMonitors = new HashSet<>();
    /**
     * Registered only while monitors exist; it ignores the intent's extras and re-reads the active
     * network from the system.
     */
    private       BroadcastReceiver                                          _connectivityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            updateNetworkInfo(cm.getActiveNetworkInfo());
        }
    };
    private       Context                                                    _context;
    private final SignalFactory.SignalImpl<PropertyChange<NetworkUtils>>     _networkChangedSignal;

    @Inject
    public NetworkUtils(SignalFactory signalFactory, Application app)
    {
        // Holds the Application, so the receiver is registered on the application context rather
        // than on an activity.
        _context = app;

        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
            }

            @Override
            public void onActivityStarted(Activity activity)
            {
            }

            @Override
            public void onActivityResumed(Activity activity)
            {
                // Each resumed activity becomes a monitor and the matching pause removes it, so
                // the receiver stays registered only while some activity is resumed or another
                // object still monitors.
                monitorNetworkState(activity);
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
                stopMonitoringNetworkState(activity);
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {
            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {
            }
        });

        // Listeners subscribe to this through getNetworkChangedSignal.
        _networkChangedSignal = signalFactory.createSignal();
    }

    /**
     * Registers the receiver and refreshes the cache only on the move from zero monitors to one,
     * so repeated calls never register it twice. It is synchronized with the stop and update
     * methods, so the monitor set and receiver state change together.
     */
    public synchronized void monitorNetworkState(Object object)
    {
        // if we have no network listeners yet
        if (_networkMonitors.isEmpty())
        {
            // start monitoring network
            DpsLog.d(DpsLogCategory.NETWORK, "Registering receiver to monitor network state.");
            _context.registerReceiver(_connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // Refreshes the cache at once, so isOnline is current before the first broadcast
            // arrives.
            updateNetworkInfo();
        }

        if (_networkMonitors.add(object))
        {
            // added new network monitor
            DpsLog.d(DpsLogCategory.NETWORK, "Object added to monitor network state: %s", object);
        }
    }

    /**
     * Unregisters the receiver only when the given object is the last monitor; stopping an object
     * that isn't a monitor does nothing.
     */
    public synchronized void stopMonitoringNetworkState(Object object)
    {
        // The check runs before removal, while the set still holds the last monitor.
        if (_networkMonitors.size() == 1 && _networkMonitors.contains(object))
        {
            // stop listening to network changes
            DpsLog.d(DpsLogCategory.NETWORK, "Unregistering receiver that monitors network state.");
            _context.unregisterReceiver(_connectivityReceiver);
        }

        if (_networkMonitors.remove(object))
        {
            // removed network monitor
            DpsLog.d(DpsLogCategory.NETWORK, "Object no longer needs to monitor network state: %s", object);
        }
    }

    /**
     * Reads the current active network from the system and applies it the same way a broadcast
     * would.
     */
    public void updateNetworkInfo()
    {
        ConnectivityManager cm = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        updateNetworkInfo(cm.getActiveNetworkInfo());
    }

    /**
     * Updates the cache and dispatches a change when the new info differs in any compared field,
     * or when only the connected state of the cached info has moved. Example: with a null cache,
     * new info connected on Wi-Fi gives a change with old null and connected true, and the same
     * info again gives no change. The dispatch happens while the lock is held.
     */
    synchronized void updateNetworkInfo(NetworkInfo networkInfo)
    {
        boolean isChanged = false;
        NetworkInfo oldNetworkInfo;

        if (_connectivityManager == null)
            _connectivityManager = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);

        oldNetworkInfo = _networkInfo;
        if (!areNetworkInfosEqual(_networkInfo, networkInfo))
        {
            isChanged = true;
            _networkInfo = networkInfo;
            _isConnected = (_networkInfo != null && _networkInfo.isConnected());
        }
        else if (_networkInfo != null && _networkInfo.isConnected() != _isConnected)
        {
            // the connection state can change even when the compared fields are equal
            isChanged = true;
            // In this branch the cached NetworkInfo object is kept and only the flag is updated,
            // so the dispatched change has the same object as old and new value.
            _isConnected = _networkInfo.isConnected();
        }

        if (isChanged)
        {
            if (_networkInfo != null)
            {
                DpsLog.d(DpsLogCategory.UTILS, "Network: %s", MoreObjects.toStringHelper(_networkInfo)
                        .add("type", _networkInfo.getTypeName())
                        .add("subtype", _networkInfo.getSubtypeName())
                        .add("extra", _networkInfo.getExtraInfo())
                        .add("state", _networkInfo.getState())
                        .add("detailedState", _networkInfo.getDetailedState())
                        .add("isAvailable", _networkInfo.isAvailable())
                        .add("isFailover", _networkInfo.isFailover())
                        .add("isRoaming", _networkInfo.isRoaming())
                        .add("reason", _networkInfo.getReason())
                        .add("isMetered", ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager))
                        .toString());
            }
            else
                DpsLog.d(DpsLogCategory.UTILS, "Network: none");

            // oldNetworkInfo was captured before the update, so listeners get the previous and
            // current info.
            PropertyChange<NetworkUtils> propertyChange = new PropertyChange<>(this, null, oldNetworkInfo, _networkInfo, this);
            _networkChangedSignal.dispatch(propertyChange);
        }
    }

    /**
     * While monitored, the cached flag is returned; otherwise each call asks the system, giving
     * false when there is no active network.
     */
    public synchronized boolean isOnline()
    {
        boolean isOnline = false;

        // if we have monitors
        if (!_networkMonitors.isEmpty())
        {
            // use cached info
            isOnline = _isConnected;
        }
        else
        {
            // ask for information from system
            ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            isOnline = (networkInfo != null && networkInfo.isConnected());
        }

        return isOnline;
    }

    public Signal<PropertyChange<NetworkUtils>> getNetworkChangedSignal()
    {
        return _networkChangedSignal;
    }

    /**
     * Treats two nulls or the same object as equal and one null as different; otherwise it
     * compares type, subtype, state, detailed state, availability, failover, roaming, extra info
     * and reason. isConnected is not compared here, and updateNetworkInfo checks it separately.
     */
    boolean areNetworkInfosEqual(NetworkInfo first, NetworkInfo second)
    {
        boolean result = true;

        if (first == second)
            return result;

        if (first != null && second != null)
        {
            if (!Objects.equal(first.getType(), second.getType())               ||
                    !Objects.equal(first.getSubtype(), second.getSubtype())           ||
                    !Objects.equal(first.getState(), second.getState())               ||
                    !Objects.equal(first.getDetailedState(), second.getDetailedState()) ||
                    !Objects.equal(first.isAvailable(), second.isAvailable())           ||
                    !Objects.equal(first.isFailover(), second.isFailover())             ||
                    !Objects.equal(first.isRoaming(), second.isRoaming())               ||
                    !Objects.equal(first.getExtraInfo(), second.getExtraInfo())         ||
                    !Objects.equal(first.getReason(), second.getReason()))
            {
                result = false;
            }
        }
        else
            result = false;

        return result;
    }
}
