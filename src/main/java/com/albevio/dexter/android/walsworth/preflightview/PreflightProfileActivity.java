/*
 * Account screen for the signed-in user: a toolbar with a back arrow, the profile's display name
 * and a sign-out entry. Sign-out opens a confirmation dialog, and confirming asks the shared auth
 * manager to log out and unpins all collections through PinManager. A logout observer created in
 * onCreate is registered in onStart and unregistered in onStop. On success it finishes the
 * activity, and on error it only logs. The constructor pulls DeviceUtils and PinManager from the
 * application graph, so both are set before any lifecycle callback runs.
 */
package com.albevio.dexter.android.walsworth.preflightview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.IAdobeAuthLogoutObserver;
import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;

import javax.inject.Inject;

public class PreflightProfileActivity extends DpsActivity {

    private AlertDialog _logoutDialog;
    private Toolbar _toolbar;
    private TextView _titleTextView;
    private ImageView _profileAccountImageView;
    private TextView _profileNameTextView;
    private TextView _roleNameTextView;
    private TextView _companyNameTextView;
    private TextView _addressTextView;
    private View _signOutTextView;

    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    PinManager _pinManager;

    public PreflightProfileActivity() {
        super();
        // Injecting in the constructor makes _pinManager usable from the first click handler; it
        // needs MainApplication's graph to exist already.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preflight_profile);

        _toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
        _titleTextView = (TextView) findViewById(R.id.profile_title);
        _titleTextView.setText(R.string.preflight_my_account);

        _toolbar.setNavigationIcon(R.drawable.ic_action_back_white);
        _toolbar.setNavigationContentDescription(R.string.preflight_drawer_my_projects);
        _toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow behaves exactly like the system back key.
                PreflightProfileActivity.this.onBackPressed();
            }
        });


        _profileAccountImageView = (ImageView) findViewById(R.id.drawer_profile_picture);
        _profileNameTextView = (TextView) findViewById(R.id.profile_name_text_view);
        _roleNameTextView = (TextView) findViewById(R.id.role_name_text_view);
        _companyNameTextView = (TextView) findViewById(R.id.company_name_text_view);
        _addressTextView = (TextView) findViewById(R.id.address_text_view);

        _signOutTextView = findViewById(R.id.sign_out);
        _signOutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logOut();
            }
        });

        // Only the display name comes from the profile; the role, company and address rows below
        // are hidden since nothing fills them.
        AdobeAuthUserProfile profile = AdobeAuthManager.sharedAuthManager().getUserProfile();
        _profileNameTextView.setText(profile.getDisplayName());
        _roleNameTextView.setVisibility(View.GONE);
        _companyNameTextView.setVisibility(View.GONE);
        _addressTextView.setVisibility(View.GONE);

        updateProfilePicture();

        // Built here so it exists before onStart registers it; finishing on success closes this
        // screen after the logout started from the dialog completes.
        _logoutClient = new IAdobeAuthLogoutObserver() {
            @Override
            public void onError(AdobeAuthException authError) {
                DpsLog.e(DpsLogCategory.PREFLIGHT, "Error in Logout: %s", authError);
            }

            @Override
            public void onSuccess() {
                finish();
            }
        };
    }

    private void updateProfilePicture() {
    }
    /**
     * Null until onCreate assigns it; onStart and onStop keep it registered only while the
     * activity is started.
     */
    IAdobeAuthLogoutObserver _logoutClient = null;
    @Override
    protected void onStart() {
        super.onStart();
        AdobeAuthManager.sharedAuthManager().registerLogoutClient(_logoutClient);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors the registration in onStart so a stopped activity gets no logout callbacks.
        AdobeAuthManager.sharedAuthManager().unregisterLogoutClient(_logoutClient);
    }

    private void logOut() {
        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign out pressed");
        // The dialog is built once on the first press and reused on later presses.
        if(_logoutDialog == null) {
            _logoutDialog = new AlertDialog.Builder(PreflightProfileActivity.this)
                    .setTitle(R.string.preflight_sign_out_confirmation_title)
                    .setMessage(R.string.preflight_sign_out_confirmation)
                    .setNegativeButton(R.string.preflight_sign_out_decline, null)
                    .setPositiveButton(R.string.preflight_sign_out, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Logout is only requested here; the activity closes later, when the
                            // observer's onSuccess runs.
                            AdobeUXAuthManager.getSharedAuthManager().logout();
                            _pinManager.unpinAllCollections();
                        }
                    })
                    .create();
            // AlertDialog creates its buttons during show, so getButton only returns them from
            // here; both get fixed resource ids each time the dialog appears.
            _logoutDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {

                    Button b = ((AlertDialog) dialog).getButton(
                            AlertDialog.BUTTON_POSITIVE);
                    b.setId(R.id.preflight_signout_dialog_positive);
                    b = ((AlertDialog) dialog).getButton(
                            AlertDialog.BUTTON_NEGATIVE);
                    b.setId(R.id.preflight_signout_dialog_negative);
                }
            });
        }
        // Guards against a second show call when sign-out is tapped while the dialog is already
        // open.
        if(!_logoutDialog.isShowing()) {
            _logoutDialog.show();
        }
    }
}
