/*
 * Runs one push registration pass on the IntentService worker thread. It fetches the FCM token,
 * hands it to PushService for storage and the RPS request, and subscribes to the FCM topics. It
 * then records success or failure in the default shared preferences and broadcasts
 * REGISTRATION_COMPLETE locally, and PushService's receiver reads that preference to decide
 * whether to stop retrying.
 */
package com.albevio.dexter.android.walsworth.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import javax.inject.Inject;

public class RegistrationIntentService extends IntentService {

    /**
     * Broadcast action and preference key for the registration result.
     */
    public static final String REGISTRATION_COMPLETE = "PushRegistrationComplete";
    public static final String DPS_PREFS_SENT_TOKEN_TO_SERVER = "pushTokenSentToServer";

    @Inject  SettingsService _settingsService;
    @Inject PushService _pushService;

    /**
     * FCM Topic
     */
    private static final String[] TOPICS = { "global" };

    public RegistrationIntentService() {
        super("RegIntentService");
        // Injecting in the constructor sets both fields before onHandleIntent runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With push disabled nothing is fetched, saved or broadcast, so PushService's receiver
        // hears nothing.
        if (_settingsService.isPushEnabled()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            try {
                String token = FirebaseInstanceId.getInstance().getToken();
                DpsLog.i(DpsLogCategory.PUSH, "FCM Registration Token received");

                // The boolean result of registerAppWithRps is not checked, so the flag saved below
                // depends only on whether these steps threw.
                sendRegistrationToServer(token);
                subscribeTopics(token);
                // The flag is saved before the broadcast so that the receiver reads this run's
                // result.
                sharedPreferences.edit().putBoolean(DPS_PREFS_SENT_TOKEN_TO_SERVER, true).apply();
            } catch(Exception ex) {
                DpsLog.d(DpsLogCategory.PUSH, ex, "Failed to complete token refresh");
                sharedPreferences.edit().putBoolean(DPS_PREFS_SENT_TOKEN_TO_SERVER, false).apply();
            }

            // The broadcast is sent after either outcome, so the receiver can reset PushService
            // when the attempt failed.
            Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        }
    }

    private void sendRegistrationToServer(String token) {
        _pushService.setFcmToken(token);
        _pushService.registerAppWithRps(token, getString(R.string.fcm_defaultSenderId));
    }

    private void subscribeTopics(String token) throws IOException {
        // The token argument is not used; each topic in TOPICS, here only global, is subscribed by
        // name.
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }
}
