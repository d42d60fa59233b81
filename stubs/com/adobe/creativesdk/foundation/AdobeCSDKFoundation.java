// Plain stand-in for the Adobe Creative SDK sign-in (not served by any registry): see
// internal/auth/AdobeAuthManager for what it does.
package com.adobe.creativesdk.foundation;

import android.content.Context;

import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;

public final class AdobeCSDKFoundation {
    private AdobeCSDKFoundation() {
    }

    /** Keeps the application context, where the sign-in state and local settings live. */
    public static void initializeCSDKFoundation(Context context) {
        AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().setApplicationContext(context.getApplicationContext());
    }
}
