/*
 * Keeps the device's push registration in step with the user's opt-in choice and the app settings.
 * setUserPushOptIn decides whether to register or opt out. Registering starts
 * RegistrationIntentService once Play Services is present, and that service stores the token
 * through setFcmToken, posts it to the RPS endpoint with registerAppWithRps, and broadcasts
 * REGISTRATION_COMPLETE. The broadcast receiver reads the saved result: on success it stops
 * listening for network changes, and on failure it clears _isInitialized so the next reconnect
 * retries. _isInitialized keeps a second registration from starting while one is marked in
 * progress.
 */
package com.albevio.dexter.android.walsworth.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.WindowManager;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.analytics.AnalyticsTracker;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Service for push registration with FCM and the Remote Push Service (RPS).
 */
@Singleton
public class PushService {
    @Inject SettingsService _settingsService;
    @Inject  AnalyticsTracker _analyticsTracker;
    @Inject  PreferencesService _preferencesService;
    @Inject NetworkUtils _networkUtils;
    @Inject HttpUtils _httpUtils;

    /**
     * Guards registerReceiver so the local receiver is added at most once.
     */
    private boolean _isReceiverRegistered = false;
    /**
     * Set to true when a registration is started, and reset to false on opt-out, on a failed
     * broadcast or when Play Services is missing. compareAndSet in registerAppWithFcm lets only
     * one caller start the service.
     */
    private final AtomicBoolean _isInitialized = new AtomicBoolean(false);
    private String _pushToken = null;
    /**
     * Null until isPlayServicesAvailable first runs; after that it holds the first answer, which
     * is not recomputed.
     */
    AtomicBoolean _isPlayServiceAvailable = null;
    /**
     * Null means the opt-in state has not been decided yet; isUserOptedIn fills it from
     * preferences on first use.
     */
    private Boolean _isUserOptedIn = null;

    /**
     * Create the service.
     * Note: There should be only one instance of the PushService due to the use of the {@link Singleton} annotation.
     */
    @Inject
    public PushService() {
        // Injection has to happen here rather than after construction, because the check below
        // already needs _settingsService and _networkUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (!_settingsService.isPreview() && _settingsService.isPushEnabled()){
            // The receiver and handler are instance fields initialized before this body runs, so
            // both are non-null here. In preview, or with push disabled, neither is registered and
            // no retry on reconnect happens.
            registerReceiver();
            _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        }
    }

    /**
     * Configure Google Play Services push (FCM) service.
     */
    private void registerAppWithFcm(){
        // Only the caller that flips the flag from false to true starts the service; repeated or
        // concurrent calls do nothing until the flag is reset.
        if(_isInitialized.compareAndSet(false, true)){
            if(isPlayServicesAvailable()){
                Intent i = new Intent(MainApplication.getAppContext(), RegistrationIntentService.class);
                MainApplication.getAppContext().startService(i);
            }
            else{
                // Nothing was started, so the flag is cleared. A later call asks
                // isPlayServicesAvailable again, which returns its cached answer.
                _isInitialized.set(false);
            }
        }
    }

    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> data) {
            NetworkInfo oldNetwork = (NetworkInfo) data.getOldValue();
            NetworkInfo newNetwork = (NetworkInfo) data.getNewValue();

            // Fires only on a change from no connection to a connected network. An old value of
            // null and a new connected network triggers it; switching between two connected
            // networks does not.
            if((oldNetwork == null || !oldNetwork.isConnected()) && newNetwork != null && newNetwork.isConnected()){
                DpsLog.d(DpsLogCategory.PUSH, "We're back online. Attempt to register with FCM.");
                // Re-applies the stored preference. setUserPushOptIn starts registration again
                // only when the user is opted in and no registration is marked in progress.
                setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
            }
        }
    };

    /**
     * Registration broadcast receiver to listen for push service messages.
     */
    private final BroadcastReceiver _registrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // RegistrationIntentService saves this flag with apply() just before sending the
            // broadcast, and apply updates the in-memory preferences at once, so the value read
            // here is that run's result.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean sentToken = sharedPreferences.getBoolean(RegistrationIntentService.DPS_PREFS_SENT_TOKEN_TO_SERVER, false);
            if (sentToken) {
                DpsLog.d(DpsLogCategory.PUSH, "Token retrieved and sent to server! You can now use fcm...");
                // After a success the reconnect handler is no longer needed, so later network
                // changes do not trigger registration.
                _networkUtils.getNetworkChangedSignal().remove(PushService.this._networkChangedHandler);
            } else {
                // Clearing the flag lets the next reconnect or opt-in call start registration
                // again.
                _isInitialized.set(false);
                DpsLog.w(DpsLogCategory.PUSH, "An error occurred while either fetching the InstanceID token, sending " +
                        "the fetched token to the server or subscribing to the PubSub topic.");
            }
        }
    };

    /**
     * Register the broadcast receiver if it's not registered.
     */
    private void registerReceiver(){
        if(!_isReceiverRegistered){
            LocalBroadcastManager.getInstance(MainApplication.getAppContext()).registerReceiver(_registrationBroadcastReceiver,
                    new IntentFilter(RegistrationIntentService.REGISTRATION_COMPLETE));
            _isReceiverRegistered = true;
        }
    }

    /**
     * For check Google Play Service (FCM) availability,
     */
    public boolean isPlayServicesAvailable(){
        // The boxed holder works as a check-once cache: the Play Services query and any error
        // dialog happen only on the first call.
        if(_isPlayServiceAvailable == null){
            final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            final int resultCode = apiAvailability.isGooglePlayServicesAvailable(MainApplication.getAppContext());
            if (resultCode != ConnectionResult.SUCCESS) {
                if (apiAvailability.isUserResolvableError(resultCode)) {
                    Activity currentActivity = MainApplication.getCurrentActivity();
                    if(currentActivity != null){
                        // A resolvable error shows the Play Services dialog, with request code
                        // 9000, over the current activity. With no activity nothing is shown, but
                        // the result is still cached as false.
                        apiAvailability.getErrorDialog(currentActivity, resultCode, 9000).show();
                    }
                } else {
                    DpsLog.e(DpsLogCategory.PUSH, "This device is not supported.");
                }
                _isPlayServiceAvailable = new AtomicBoolean(false);
            }
            else {
                _isPlayServiceAvailable = new AtomicBoolean(true);
            }
        }
        return _isPlayServiceAvailable.get();
    }

    /**
     * Is the user opted in for Push Notifications?
     */
    public synchronized boolean isUserOptedIn() {
        // The first call derives the state from the stored preference through setUserPushOptIn,
        // which may start or stop registration as a side effect.
        if(_isUserOptedIn == null){
            setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
        }

        return _isUserOptedIn;
    }

    /**
     * Set the user push opt in status, or pass in null to indicate unknown status (determine optin, configuration),
     * causing the service to recheck its state.
     * @param isUserOptedIn
     */
    public synchronized void setUserPushOptIn(Boolean isUserOptedIn) {
        // A null argument falls back to the settings: true only when not in preview and push is
        // enabled.
        if(isUserOptedIn == null){
            if (!_settingsService.isPreview() && _settingsService.isPushEnabled()){
                isUserOptedIn = true;
            }
            else{
                isUserOptedIn = false;
            }
        }

        // Acts only on the first decision or on a change. For example, a stored true called with
        // false runs userOptedOut, while a stored true called with true goes to the else branch.
        if (_isUserOptedIn == null || _isUserOptedIn.booleanValue() != isUserOptedIn.booleanValue()) {
            _isUserOptedIn = isUserOptedIn;

            if(!_isUserOptedIn){
                userOptedOut();
            }
            else{
                registerAppWithFcm();
            }
        }
        else{
            // Same opt-in value as before: if the user is opted in but no registration is in
            // progress, for instance after a failed attempt, registration is tried again. An
            // unchanged false does nothing.
            if(_isUserOptedIn && !_isInitialized.get()){
                registerAppWithFcm();
            }
        }
    }

    public void setFcmToken(String token) {
        this._pushToken = token;
        _analyticsTracker.setPushIdentifier(token);
    }
    public String getFcmToken(){
        return this._pushToken ;
    }

    /**
     * Handle the transition from opt in to opt out.
     */
    private void userOptedOut(){
        Intent intent = new Intent(MainApplication.getAppContext(), RegistrationIntentService.class);
        // Stops the registration service, clears the token (also for analytics) and resets the
        // flag, so a later opt-in starts a fresh registration.
        MainApplication.getAppContext().stopService(intent);

        setFcmToken(null);
        _isInitialized.set(false);
    }

    /**
     * Register the application with the RPS API to receive push messages.
     * @return {@code true} if successful, otherwise {@code false}
     */
    public synchronized boolean registerAppWithRps(String token, String senderId){
        // Synchronized, and the call below blocks on network I/O, so this has to run off the main
        // thread, as it does when called from RegistrationIntentService.
        String rpsApiUrl = MainApplication.getPublication().getCurrent().getPushEndpointHref();
        if (rpsApiUrl == null || rpsApiUrl.isEmpty()) {
            DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: Missing RPS endpoint!");
            return  false;
        }

        // POST the device token to RPS
        boolean hasError = true;
        // hasError starts as true, so every path except a successful response, including an
        // exception, returns false. body is declared outside the try so that finally can close it.
        ResponseBody body = null;
        try {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("deviceToken", token);
            formBuilder.add("deviceSegment", _settingsService.getSegmentName());
            formBuilder.add("deviceDimension", getScreenDimension());
            // A new random UUID is generated on each call, so repeated registrations send
            // different values.
            formBuilder.add("userEntitlementId", UUID.randomUUID().toString());
            formBuilder.add("applicationVersion", MainApplication.getViewerVersion());
            formBuilder.add("osVersion", Build.VERSION.RELEASE);
            formBuilder.add("androidProjectNumber",senderId);
            formBuilder.add("androidModelNumber", Build.MODEL);
            String id = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if(id != null) {
                formBuilder.add("androidId", id );
            }

            RequestBody formBody = formBuilder.build();
            Request.Builder builder = _httpUtils.createRequestBuilder().url(rpsApiUrl).post(formBody);

            Request request = builder.build();
            String tenantId = _settingsService.getProjectId();
            // newBuilder copies the built request, so the tenant and client headers are added on
            // top of whatever createRequestBuilder set.
            request = request.newBuilder()
                    .addHeader("x-tenant-id", tenantId)
                    .addHeader("x-notification-client-id", "pb")
                    .build();

            Response response = _httpUtils.getHttpClient().newCall(request).execute();
            body = response.body();
            if(response.isSuccessful()) {
                hasError = false;
            } else {
                // For a non-success status, the response text is logged as the error.
                DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: " + body.string());
            }
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: ", e);
        } finally {
            // Closing the body releases the response, whether the status was a success or a
            // failure or something threw after the response arrived.
            if(body != null){
                body.close();
            }
        }

        return !hasError;
    }

    /**
     * Helper method for returning the device dimensions in "{long}x{short}" format to RPS.
     */
    private String getScreenDimension(){
        // The longer side comes first, so orientation does not matter: a 1080 by 1920 display
        // gives "1920x1080" either way. Sizes are read from the current activity's display, or
        // from the application's default display when no activity is showing.
        Point size = new Point();
        Activity currentActivity = MainApplication.getCurrentActivity();
        WindowManager wm = currentActivity != null ? currentActivity.getWindowManager()
                : (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getSize(size);
        String dim;
        // A square display, such as 1200 by 1200, takes the else branch and gives 1200x1200.
        if (size.x > size.y) {
            dim = Integer.toString(size.x) + "x" + Integer.toString(size.y);
        } else {
            dim = Integer.toString(size.y) + "x" + Integer.toString(size.x);
        }
        return dim;
    }
}
