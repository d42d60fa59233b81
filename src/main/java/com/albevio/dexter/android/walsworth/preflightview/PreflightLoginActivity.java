/*
 * Shows the preflight sign-in screen and moves a signed-in user on to the drawer screen. The
 * sign-in button either goes straight on when a session exists or starts the auth manager's login
 * flow. In preflight mode an AdobeAuthSessionHelper, given _statusCallback, reports status
 * changes, and each lifecycle callback and onActivityResult is forwarded to it. On login the
 * callback unpins all collections if the account differs from the stored one; on logout it clears
 * accounts and the stored publication.
 */
package com.albevio.dexter.android.walsworth.preflightview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper.AdobeAuthStatus;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper.IAdobeAuthStatusCallback;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;
import com.albevio.dexter.android.walsworth.utils.ExternalIntentHandler;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;

import javax.inject.Inject;

public class PreflightLoginActivity extends DpsActivity {

    /**
     * Taken from the shared instance in the constructor; both the sign-in button and the status
     * callback ask it about the current session.
     */
    private final AdobeUXAuthManager _uxAuthManager;

    @Inject PreferencesService _preferenceService;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject PreflightModel _preflightModel;
    @Inject PinManager _pinManager;

    public PreflightLoginActivity() {
        super();
        _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();
        // Fields are injected here, before onCreate, so the button handlers and the callback can
        // use them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing the flag as both value and mask sets only that flag and leaves the other window
        // flags as they are.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_preflight_login);

        //hook up learn more button
        View infobutton = findViewById(R.id.button_learn_more);
        infobutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Build a Uri by parsing a string representation, then use the external
                // intent handler to handle the Uri.
                _externalIntentHandler.handleUri(Uri.parse(getResources().getString(R.string.preflight_learn_more_url)));
            }
        });

        //hook up sign in button
        View signinbutton = findViewById(R.id.button_sign_in);
        signinbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPreflightSignInPressed();
            }
        });
        
        // Outside preflight mode the helper stays null, so every lifecycle forward below is
        // skipped and no status changes are reported.
        if (MainApplication.isPreflight()) {
            _authSessionHelper = new AdobeAuthSessionHelper(_statusCallback);
            _authSessionHelper.onCreate(savedInstanceState);
        }
    }

    public void onPreflightSignInPressed() {
        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign in pressed");

        if (_uxAuthManager.isAuthenticated()) {
            PreflightNavigator.goToDrawerActivity(this);
        } else {
            // The login result comes back through onActivityResult with request code 2002, which
            // passes it to the session helper when one exists.
            _uxAuthManager.login(new AdobeAuthSessionLauncher.Builder()
                    .withActivity(this)
                    .withRequestCode(2002)
                    .build());
        }
    }

    /**
     * Null unless onCreate ran in preflight mode; each forward checks it first.
     */
    public AdobeAuthSessionHelper _authSessionHelper = null;

    /** IAdobeAuthStatusCallback. callback that will be called when authentication status changes. */
    public IAdobeAuthStatusCallback _statusCallback = new IAdobeAuthStatusCallback() {

        @Override
        public void call(AdobeAuthStatus status, AdobeAuthException exception) {

            if (status == AdobeAuthStatus.AdobeAuthLoggedIn) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedIn");

                /**
                 * Unpin all collections if a new user logged in, else do nothing.
                 */
                String currentAccountInfo = _preferenceService.getString("PreflightAccountInfo");
                // Compared with the Adobe ID stored under PreflightAccountInfo to tell whether a
                // different user has signed in.
                String newAccountInfo = _uxAuthManager.getUserProfile().getAdobeID();

                // A missing stored ID counts as a new user. If nothing is stored, any new ID
                // unpins all collections; a matching ID keeps them.
                if (currentAccountInfo == null || !currentAccountInfo.equals(newAccountInfo)) {
                    _pinManager.unpinAllCollections();
                }

                PreflightNavigator.goToDrawerActivity(PreflightLoginActivity.this);

            } else if (status == AdobeAuthStatus.AdobeAuthLoggedOut) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedOut");
                _preflightModel.clearAccounts();
                // Clearing the publication stops PreflightDrawerActivity.onStart from jumping to a
                // collection for the next user.
                _preferenceService.setString("PreflightPublication", null);

            } else if (status == AdobeAuthStatus.AdobeAuthLoginAttemptFailed) {
                // Failed attempts are only logged, and the screen stays as it is.
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoginAttemptFailed");

            } else if (status == AdobeAuthStatus.AdobeAuthLogoutAttemptFailed) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLogoutAttemptFailed");
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        if (_authSessionHelper != null) {
            _authSessionHelper.onStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_authSessionHelper != null) {
            _authSessionHelper.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_authSessionHelper != null) {
            _authSessionHelper.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (_authSessionHelper != null) {
            _authSessionHelper.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_authSessionHelper != null) {
            _authSessionHelper.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper sees the result before the superclass does, including the result of the login
        // started with code 2002.
        if (_authSessionHelper != null) {
            _authSessionHelper.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
