// Plain stand-in for the Adobe Creative SDK sign-in (not served by any registry): see
// internal/auth/AdobeAuthManager for what it does.
package com.adobe.creativesdk.foundation.auth;

import android.content.Intent;
import android.os.Bundle;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

/**
 * Reports sign-in changes to its callback from onCreate until onDestroy: AdobeAuthLoggedIn when
 * login(...) completes, AdobeAuthLoggedOut when logout() completes.
 */
public class AdobeAuthSessionHelper {
    public enum AdobeAuthStatus {
        AdobeAuthLoggedIn,
        AdobeAuthLoggedOut,
        AdobeAuthLoginAttemptFailed,
        AdobeAuthLogoutAttemptFailed
    }

    public interface IAdobeAuthStatusCallback {
        void call(AdobeAuthStatus status, AdobeAuthException exception);
    }

    private final IAdobeAuthStatusCallback callback;

    public AdobeAuthSessionHelper(IAdobeAuthStatusCallback callback) {
        this.callback = callback;
    }

    /** Called by AdobeAuthManager when the sign-in state changes. */
    public void onStatusChanged(AdobeAuthStatus status, AdobeAuthException exception) {
        callback.call(status, exception);
    }

    public void onCreate(Bundle savedInstanceState) {
        AdobeAuthManager.sharedAuthManager().registerSessionHelper(this);
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        AdobeAuthManager.sharedAuthManager().unregisterSessionHelper(this);
    }

    /** login(...) completes at once, so no activity result is awaited. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
