// Plain stand-in for the Adobe Creative SDK sign-in (not served by any registry): see
// internal/auth/AdobeAuthManager for what it does.
package com.adobe.creativesdk.foundation.internal.common;

import android.content.Context;

public final class AdobeCommonApplicationContextHolder {
    private static final AdobeCommonApplicationContextHolder INSTANCE = new AdobeCommonApplicationContextHolder();

    private volatile Context applicationContext;

    private AdobeCommonApplicationContextHolder() {
    }

    public static AdobeCommonApplicationContextHolder getSharedApplicationContextHolder() {
        return INSTANCE;
    }

    public void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
