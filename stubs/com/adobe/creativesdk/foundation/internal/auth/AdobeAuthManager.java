// Plain stand-in for the Adobe Creative SDK sign-in (not served by any registry). Nobody is signed
// in at first. login(...) completes at once: the user is signed in with the profile and access
// token of the local settings (SharedPreferences file "adobe_auth_standin": keys adobe_id,
// display_name, email, access_token; defaults below when a key is absent), and each live
// AdobeAuthSessionHelper's callback hears AdobeAuthLoggedIn. logout() signs out, the helpers hear
// AdobeAuthLoggedOut and the registered IAdobeAuthLogoutObservers onSuccess(). The signed-in state
// is kept in the same file, so it lasts across launches like a real session.
package com.adobe.creativesdk.foundation.internal.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper.AdobeAuthStatus;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;

import java.util.concurrent.CopyOnWriteArrayList;

public final class AdobeAuthManager {
    public static final String PREFS_NAME = "adobe_auth_standin";
    public static final String KEY_SIGNED_IN = "signed_in";
    public static final String KEY_ADOBE_ID = "adobe_id";
    public static final String KEY_DISPLAY_NAME = "display_name";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_ACCESS_TOKEN = "access_token";

    static final String DEFAULT_ADOBE_ID = "preflight.user@example.com";
    static final String DEFAULT_DISPLAY_NAME = "Preflight User";
    static final String DEFAULT_ACCESS_TOKEN = "local-access-token";

    private static final AdobeAuthManager INSTANCE = new AdobeAuthManager();

    private final CopyOnWriteArrayList<AdobeAuthSessionHelper> sessionHelpers = new CopyOnWriteArrayList<AdobeAuthSessionHelper>();
    private final CopyOnWriteArrayList<IAdobeAuthLogoutObserver> logoutClients = new CopyOnWriteArrayList<IAdobeAuthLogoutObserver>();

    private AdobeAuthManager() {
    }

    public static AdobeAuthManager sharedAuthManager() {
        return INSTANCE;
    }

    public boolean isAuthenticated() {
        SharedPreferences prefs = prefs();
        return prefs != null && prefs.getBoolean(KEY_SIGNED_IN, false);
    }

    /** The signed-in user's profile, or null when nobody is signed in. */
    public AdobeAuthUserProfile getUserProfile() {
        if (!isAuthenticated()) {
            return null;
        }
        SharedPreferences prefs = prefs();
        String adobeId = prefs.getString(KEY_ADOBE_ID, DEFAULT_ADOBE_ID);
        return new AdobeAuthUserProfile(adobeId, prefs.getString(KEY_DISPLAY_NAME, DEFAULT_DISPLAY_NAME), prefs.getString(KEY_EMAIL, adobeId));
    }

    /** The signed-in user's access token, or null when nobody is signed in. */
    public String getAccessToken() {
        return isAuthenticated() ? prefs().getString(KEY_ACCESS_TOKEN, DEFAULT_ACCESS_TOKEN) : null;
    }

    public void login(AdobeAuthSessionLauncher launcher) {
        AdobeCommonApplicationContextHolder holder = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder();
        if (holder.getApplicationContext() == null && launcher != null && launcher.getActivity() != null) {
            holder.setApplicationContext(launcher.getActivity().getApplicationContext());
        }
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            notifyHelpers(AdobeAuthStatus.AdobeAuthLoginAttemptFailed, new AdobeAuthException("No application context"));
            return;
        }
        prefs.edit().putBoolean(KEY_SIGNED_IN, true).commit();
        notifyHelpers(AdobeAuthStatus.AdobeAuthLoggedIn, null);
    }

    public void logout() {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putBoolean(KEY_SIGNED_IN, false).commit();
        }
        notifyHelpers(AdobeAuthStatus.AdobeAuthLoggedOut, null);
        for (IAdobeAuthLogoutObserver observer : logoutClients) {
            observer.onSuccess();
        }
    }

    public void registerLogoutClient(IAdobeAuthLogoutObserver observer) {
        if (observer != null && !logoutClients.contains(observer)) {
            logoutClients.add(observer);
        }
    }

    public void unregisterLogoutClient(IAdobeAuthLogoutObserver observer) {
        logoutClients.remove(observer);
    }

    public void registerSessionHelper(AdobeAuthSessionHelper helper) {
        if (!sessionHelpers.contains(helper)) {
            sessionHelpers.add(helper);
        }
    }

    public void unregisterSessionHelper(AdobeAuthSessionHelper helper) {
        sessionHelpers.remove(helper);
    }

    private void notifyHelpers(AdobeAuthStatus status, AdobeAuthException exception) {
        for (AdobeAuthSessionHelper helper : sessionHelpers) {
            helper.onStatusChanged(status, exception);
        }
    }

    private static SharedPreferences prefs() {
        Context context = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext();
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
