// Plain stand-in for the Adobe Creative SDK sign-in (not served by any registry): see
// internal/auth/AdobeAuthManager for what it does.
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;

public class AdobeAuthSessionLauncher {
    private final Activity activity;
    private final int requestCode;

    private AdobeAuthSessionLauncher(Builder builder) {
        activity = builder.activity;
        requestCode = builder.requestCode;
    }

    public Activity getActivity() {
        return activity;
    }

    public static class Builder {
        private Activity activity;
        private int requestCode;

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder withRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public AdobeAuthSessionLauncher build() {
            return new AdobeAuthSessionLauncher(this);
        }
    }
}
