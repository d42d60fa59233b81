// Plain stand-in for the Adobe Mobile analytics SDK (not served by any registry): keeps the privacy
// status it is given and writes each tracked state, action, media and lifecycle call to
// android.util.Log (tag "AdobeMobile"); when opted out nothing is tracked.
package com.adobe.mobile;

public enum MobilePrivacyStatus {
    MOBILE_PRIVACY_STATUS_OPT_IN,
    MOBILE_PRIVACY_STATUS_OPT_OUT,
    MOBILE_PRIVACY_STATUS_UNKNOWN
}
