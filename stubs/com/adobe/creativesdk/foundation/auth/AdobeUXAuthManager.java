// Plain stand-in for the Adobe Creative SDK sign-in (not served by any registry): see
// internal/auth/AdobeAuthManager for what it does.
package com.adobe.creativesdk.foundation.auth;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

public final class AdobeUXAuthManager {
    private static final AdobeUXAuthManager INSTANCE = new AdobeUXAuthManager();

    private AdobeUXAuthManager() {
    }

    public static AdobeUXAuthManager getSharedAuthManager() {
        return INSTANCE;
    }

    public boolean isAuthenticated() {
        return AdobeAuthManager.sharedAuthManager().isAuthenticated();
    }

    public void login(AdobeAuthSessionLauncher launcher) {
        AdobeAuthManager.sharedAuthManager().login(launcher);
    }

    public AdobeAuthUserProfile getUserProfile() {
        return AdobeAuthManager.sharedAuthManager().getUserProfile();
    }

    public void logout() {
        AdobeAuthManager.sharedAuthManager().logout();
    }
}
