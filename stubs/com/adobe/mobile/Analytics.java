// Plain stand-in for the Adobe Mobile analytics SDK (not served by any registry): keeps the privacy
// status it is given and writes each tracked state, action, media and lifecycle call to
// android.util.Log (tag "AdobeMobile"); when opted out nothing is tracked.
package com.adobe.mobile;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

public final class Analytics {
    private Analytics() {
    }

    public static void trackState(String state, Map<String, Object> contextData) {
        Config.track("trackState " + state + " " + contextData);
    }

    public static void trackAction(String action, Map<String, Object> contextData) {
        Config.track("trackAction " + action + " " + contextData);
    }

    /** The analytics identifier of this install, made on first use. */
    public static String getTrackingIdentifier() {
        return Config.trackingIdentifier();
    }

    public static void processReferrer(Context context, Intent intent) {
        Config.track("referrer " + (intent == null ? null : intent.getStringExtra("referrer")));
    }
}
