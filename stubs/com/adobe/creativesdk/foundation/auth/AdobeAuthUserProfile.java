// Plain stand-in for the Adobe Creative SDK sign-in (not served by any registry): see
// internal/auth/AdobeAuthManager for what it does.
package com.adobe.creativesdk.foundation.auth;

public class AdobeAuthUserProfile {
    private final String adobeID;
    private final String displayName;
    private final String email;

    public AdobeAuthUserProfile(String adobeID, String displayName, String email) {
        this.adobeID = adobeID;
        this.displayName = displayName;
        this.email = email;
    }

    public String getAdobeID() {
        return adobeID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return "AdobeAuthUserProfile{" + adobeID + ", " + displayName + ", " + email + "}";
    }
}
