// Plain stand-in for the Adobe Mobile analytics SDK (not served by any registry): keeps the privacy
// status it is given and writes each tracked state, action, media and lifecycle call to
// android.util.Log (tag "AdobeMobile"); when opted out nothing is tracked.
package com.adobe.mobile;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class Config {
    static final String TAG = "AdobeMobile";

    private static volatile MobilePrivacyStatus privacyStatus = MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN;
    private static volatile Context context;
    private static volatile String pushIdentifier;
    private static volatile boolean debugLogging;
    private static volatile int smallIconResourceId;

    private Config() {
    }

    public static void setContext(Context ctx) {
        context = ctx == null ? null : ctx.getApplicationContext();
    }

    public static void setSmallIconResourceId(int resourceId) {
        smallIconResourceId = resourceId;
    }

    public static MobilePrivacyStatus getPrivacyStatus() {
        return privacyStatus;
    }

    public static void setPrivacyStatus(MobilePrivacyStatus status) {
        privacyStatus = status;
        Log.i(TAG, "privacy status " + status);
    }

    public static void setDebugLogging(Boolean debug) {
        debugLogging = debug != null && debug;
    }

    public static void setPushIdentifier(String registrationId) {
        pushIdentifier = registrationId;
        track("push identifier set");
    }

    /** No identity service hands out a user id here. */
    public static String getUserIdentifier() {
        return null;
    }

    public static void collectLifecycleData(Activity activity) {
        track("lifecycle resume " + (activity == null ? null : activity.getClass().getSimpleName()));
    }

    public static void pauseCollectingLifecycleData() {
        track("lifecycle pause");
    }

    private static String trackingIdentifier;

    /** An identifier made once per install (kept in SharedPreferences once a context is set). */
    static synchronized String trackingIdentifier() {
        if (context == null) {
            if (trackingIdentifier == null) {
                trackingIdentifier = java.util.UUID.randomUUID().toString();
            }
            return trackingIdentifier;
        }
        android.content.SharedPreferences prefs = context.getSharedPreferences("adobe_mobile_standin", Context.MODE_PRIVATE);
        String id = prefs.getString("trackingIdentifier", trackingIdentifier);
        if (id == null) {
            id = java.util.UUID.randomUUID().toString();
        }
        prefs.edit().putString("trackingIdentifier", id).apply();
        trackingIdentifier = id;
        return id;
    }

    /** Writes one tracked call to the log, unless the user opted out. */
    static void track(String line) {
        if (privacyStatus != MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT) {
            Log.i(TAG, line);
        }
    }
}
