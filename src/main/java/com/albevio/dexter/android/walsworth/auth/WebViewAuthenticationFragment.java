package com.albevio.dexter.android.walsworth.auth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.analytics.AnalyticsTracker;
import com.albevio.dexter.android.walsworth.chrome.ChromeAlertDialog;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.chrome.ChromeStyleDescriptor;
import com.albevio.dexter.android.walsworth.chrome.ChromeTextView;
import com.albevio.dexter.android.walsworth.chrome.ChromeViewType;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.FontUtils;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.web.WebViewUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The suppression covers the whole class, including its use of the platform DialogFragment and the
 * four-argument onReceivedError callback.
 */
@SuppressWarnings("deprecation")
public class WebViewAuthenticationFragment extends DialogFragment {

    /**
     * These fields are filled by the inject call in the constructor before any other constructor
     * step runs.
     */
    @Inject EntitlementService _entitlementService;
    @Inject DeviceUtils _deviceUtils;
    @Inject AnalyticsTracker _analyticsTracker;
    @Inject WebViewUtils _webViewUtils;
    @Inject BackgroundExecutor _executor;
    @Inject HttpUtils _httpUtils;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject FontUtils _fontUtils;

    /**
     * Set in onCreateView; finishAuthentication uses it and is reached only through the client
     * attached to this view, so it is set by then.
     */
    protected WebView _webViewAuth  = null;
    private ChromeTextView  _closeButton    = null;
    private LinearLayout _view = null;

    /**
     * Navigation-bar style read once at construction; it may be null, which onCreateView checks,
     * but it is handed unchecked to the error alert.
     */
    private ChromeStyleDescriptor _ccsd;

    public WebViewAuthenticationFragment() {
        super( );
        // Injection must come first, because the next lines read _chromeCustomization, which would
        // still be null otherwise.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        setStyle( STYLE_NO_TITLE, R.style.WebAuthenticationDialog );
        _ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
    }

    //------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A dialog-hosted fragment receives a null container, so inflate returns the inflated
        // LinearLayout itself rather than a parent view.
        _view = (LinearLayout) inflater.inflate( R.layout.view_authentication_web_view, container);

        setStyle(STYLE_NO_TITLE, R.style.WebAuthenticationDialog);

        // Background color and opacity are optional and independent; each is applied only when the
        // descriptor supplies it.
        if (_ccsd != null) {
            if (_ccsd.backgroundColor != null) {
                _view.setBackgroundColor(_ccsd.backgroundColor);
            }

            if (_ccsd.backgroundOpacity != null) {
                _view.setAlpha(_ccsd.backgroundOpacity);
            }
        }

        // WebViewAuth
        _webViewAuth = (WebView)_view.findViewById(R.id.authentication_view);
        // The viewer configuration is applied before the client is set and the first page loads,
        // so those settings govern the whole sign-in flow.
        _webViewUtils.applyViewerConfig(_webViewAuth);
        _webViewAuth.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // A URL that starts with the callback address ends the flow. Every other URL is loaded in this
                // same WebView, so navigation never leaves the dialog.
                if (url.startsWith("aemm://auth")) {
                    WebViewAuthenticationFragment.this.finishAuthentication(url);
                    return false;
                } else {
                    // Returning true reports that the app handled the URL itself, since loadUrl
                    // has already been called on it.
                    view.loadUrl(url);
                    return true;
                }
            }
            
            // These error callbacks only defer to the base class. A load error therefore does not
            // end the flow; only the callback address reaches finishAuthentication.
            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
            
            @TargetApi(21)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });

        // The URL is loaded after the client is attached, so a redirect on the very first page is
        // still intercepted.
        _webViewAuth.loadUrl(buildAuthenticationUrl());

        // Close Button
        _closeButton = (ChromeTextView)_view.findViewById(R.id.auth_close);
        _closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing this way skips finishAuthentication, so no outcome is logged and no
                // entitlement refresh runs. Allowing state loss lets the dismissal go through even
                // after the activity has saved its state.
                WebViewAuthenticationFragment.this.dismissAllowingStateLoss();
            }
        });
        // The close button is registered for navigation-bar styling, and its background is then
        // set directly from that same style when one exists.
        _chromeCustomization.registerViews(ChromeViewType.NAVIGATION_BAR_STYLE, _closeButton);

        ChromeStyleDescriptor nav_ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);

        if (nav_ccsd != null) {
            if (nav_ccsd.backgroundColor != null) {
                _closeButton.setBackgroundColor(nav_ccsd.backgroundColor);
            }
        }

        // Apply the customized status bar color
        if (Build.VERSION.SDK_INT >= 21) {
            ChromeStyleDescriptor status_ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);

            if (status_ccsd != null) {
                if (status_ccsd.backgroundColor != null) {
                    getDialog().getWindow().setStatusBarColor(status_ccsd.backgroundColor);
                }
            }
        }
        return _view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only a CollectionActivity host has its HUD state reset when the dialog goes away; other
        // hosts are left unchanged.
        Activity activity = getActivity();
        if (activity instanceof CollectionActivity) {
            ((CollectionActivity) activity).getHudViewController().resetState();
        }
    }

    //------------------------------------------------------------------------

    private void finishAuthentication(String callbackUrl) {
        // Hides the page so whatever loads next is not shown while the alert appears and the
        // dialog closes.
        _webViewAuth.setVisibility( View.INVISIBLE);

        Uri uri = Uri.parse(callbackUrl);
        final String errorCode = uri.getQueryParameter("errorCode");
        final String requestId = uri.getQueryParameter("requestId");

        // An absent or empty errorCode counts as success. "user_cancelled" is only logged at info
        // level, "error" raises an alert and an error log, and any other value raises the alert
        // with an "Unknown" log. requestId may be null and is logged as is.
        if (!Strings.isNullOrEmpty(errorCode)) {
            final String errorMessage = uri.getQueryParameter("errorMessage");
            if ("user_cancelled".equals(errorCode)) {
                DpsLog.i(DpsLogCategory.AUTHENTICATION, "Web auth cancelled by user. %s: %s. RequestId: %s)", errorCode, errorMessage, requestId); //$NON-NLS-1$
            } else {
                // The alert is attached to the application's current activity so that it stays
                // visible after this dialog is dismissed below.
                new ChromeAlertDialog(MainApplication.getCurrentActivity(), _ccsd, _fontUtils)
                        .setMessage(R.string.authenticationWebError)
                        .setPositiveButton(R.string.alert_ok, null)
                        .show();
                if ("error".equals(errorCode)) {
                    DpsLog.e(DpsLogCategory.AUTHENTICATION, "Web auth error. %s: %s. RequestId: %s)", errorCode, errorMessage, requestId); //$NON-NLS-1$
                } else {
                    DpsLog.e(DpsLogCategory.AUTHENTICATION, "Unknown web auth error. %s: %s. RequestId: %s)", errorCode, errorMessage, requestId); //$NON-NLS-1$
                }
            }
        } else {
            DpsLog.i(DpsLogCategory.AUTHENTICATION, "Web auth success. RequestId: %s)", requestId); //$NON-NLS-1$
        }

        // The dialog is dismissed for every outcome: success, cancellation or error.
        dismissAllowingStateLoss();

        // Refresh Integrators and empty bundles to ensure we've got the correct entitlements
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                _entitlementService.clearNonEntitlements();
                try {
                    _entitlementService.refreshProjectInfo();
                } catch (IOException e) {
                    // Only an IOException is caught and logged here; any other exception escapes
                    // on the executor's thread.
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Integrators refresh failed"); //$NON-NLS-1$
                }
            }
        });
    }

    protected String buildAuthenticationUrl() {
        // These four entries fill the placeholders in the base URL from the entitlement service.
        Map<String,String> vars = new HashMap<String,String>();
        vars.put("uuid", _analyticsTracker.getDeviceId());  //$NON-NLS-1$
        vars.put("bundleVersion", _deviceUtils.getMarketingVersion());  //$NON-NLS-1$
        vars.put("bundleId", _entitlementService.getBundleId()); //$NON-NLS-1$
        // The redirect value is a URI template listing the three query parameters that
        // finishAuthentication reads back from the callback.
        vars.put("redirectUrl", "aemm://auth{?errorCode,errorMessage,requestId}");  //$NON-NLS-1$

        return _httpUtils.expandTemplates(_entitlementService.getWebAuthenticationBaseURL(),  vars );
    }

    //------------------------------------------------------------------------

    public static void showAuthenticationDialog( Activity activity ) {
        // If the activity or its fragment manager is null, nothing is shown. The tag lookup stops
        // a second dialog while one is already attached.
        FragmentManager fm = (activity==null)?null:activity.getFragmentManager();
        if( fm!=null && fm.findFragmentByTag("WebViewAuthenticationFragment")==null ) {
            WebViewAuthenticationFragment fragment = new WebViewAuthenticationFragment();
            fragment.show( fm, "WebViewAuthenticationFragment" );
            // Running the pending transaction at once registers the tag now, so an immediate
            // second call finds the fragment and does nothing.
            fm.executePendingTransactions();
        }
    }
}
