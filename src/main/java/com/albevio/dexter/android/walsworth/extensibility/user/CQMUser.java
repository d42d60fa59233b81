/*
 * Exposes the user's sign-in state to Cordova web content. execute dispatches named actions that
 * read authentication status, open a sign-in dialog, sign out, refresh the token or authenticate
 * with a supplied token. Each action answers through its CallbackContext with success or an
 * integer error code. Later state changes arrive asynchronously: initialize subscribes
 * _authenticationChangedHandler to the entitlement service's changed signal and onDestroy removes
 * it. The handler pushes updates to the context kept by watchUserInfo and completes any pending
 * signOut. The constructor must fill the injected services before initialize or execute run.
 */
package com.albevio.dexter.android.walsworth.extensibility.user;

import android.app.Activity;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.ViewerExceptionCode;
import com.albevio.dexter.android.walsworth.auth.AuthenticationModel;
import com.albevio.dexter.android.walsworth.auth.AuthenticationProvider;
import com.albevio.dexter.android.walsworth.auth.NativeAuthenticationFragment;
import com.albevio.dexter.android.walsworth.auth.WebViewAuthenticationFragment;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementException;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.extensibility.CQMCordovaPlugin;
import com.albevio.dexter.android.walsworth.extensibility.RateLimiter;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.google.common.base.Strings;

import java.io.IOException;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova Plugin that queries the user info/signs in the user.
 */
public class CQMUser extends CQMCordovaPlugin {

    /**
     * Integer codes passed to callbackContext.error; callers on the web side receive these
     * numbers, so changing a value changes what they see.
     */
    private static final int UNKNOWN_ERROR = 0;
    private static final int AUTHENTICATION_SUPPORT_ERROR = 11;
    private static final int INVALID_ARGUMENT_ERROR = 10;
    private static final int NETWORK_ERROR = 41;
    private static final int QUOTA_EXCEEDED_ERROR = 42;
    private static final int UNAUTHORIZED = 43;
    private static final int INVALID_AUTHENTICATION_STATE = 12;
    /**
     * Context registered by the latest watchUserInfo call. Each new call replaces it, so only one
     * watcher receives updates, and it stays null until a watcher registers.
     */
    private CallbackContext _watchCallbackContext;
    /**
     * Separate limiters for setAuthToken and refreshSignIn, so exhausting one does not block the
     * other; each is consulted through isLimited just before its service call.
     */
    private RateLimiter _setAuthTokenLimiter = new RateLimiter(10, 60);
    private RateLimiter _refreshSignInLimiter = new RateLimiter(10, 60);

    @Inject
    EntitlementService _entitlementService;
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    NetworkUtils _networkUtils;

    /**
     * Non-null while a signOut is waiting for the isAuthenticated change; it also serves as the
     * guard that rejects overlapping signOut calls.
     */
    private CallbackContext _signOutCallbackContext = null;

    public CQMUser() {
        // Fills the three @Inject fields; initialize, execute and onDestroy all dereference them,
        // so this must run before any of those.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Subscribes after super.initialize so the handler is live for the plugin's lifetime;
        // onDestroy removes this same handler instance.
        _entitlementService.getChangedSignal().add(_authenticationChangedHandler);
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws
            JSONException {

        // Every recognized action sets this to true and answers through callbackContext; only the
        // final else returns false.
        boolean retval;

        if ("getUserInfo".equals(action)) {
            retval = true;
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "getUserInfo is called");

            JSONObject returnObj = new JSONObject();

            // The token is included only when authenticated; otherwise the object carries just
            // isAuthenticated set to false.
            if (_entitlementService.isAuthenticated()) {
                returnObj.put("isAuthenticated", true);
                //return the auth token as well.
                returnObj.put("authToken", _entitlementService.getAssociatedToken());
            }else {
                returnObj.put("isAuthenticated", false);
            }
            callbackContext.success(returnObj);
        } else if ("watchUserInfo".equals(action)) {
            retval = true;
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "watchUserInfo is called");
            _watchCallbackContext = callbackContext;

            // NO_RESULT with keepCallback leaves the JavaScript callback open without firing it,
            // so the handler can later send repeated OK results to this context.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } else if ("launchSignInUX".equals(action)) {
            retval = true;
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "launchSignInUX is called");

            // The checks run in order: online first, then not signed in, so being offline wins
            // even when already signed in. Success only means the dialog was shown, not that
            // sign-in finished.
            if (_networkUtils.isOnline()) {
                if (!_authenticationModel.isSignedIn()) {
                    Activity currentActivity = MainApplication.getCurrentActivity();
                    // The entitlement service decides which dialog type is shown; either one is
                    // attached to the current activity.
                    if (_entitlementService.isAuthenticationUsingWebView()) {
                        WebViewAuthenticationFragment.showAuthenticationDialog(currentActivity);
                    } else {
                        NativeAuthenticationFragment.showAuthenticationDialog(currentActivity);
                    }
                    callbackContext.success();
                } else {
                    callbackContext.error(INVALID_AUTHENTICATION_STATE);
                }
            } else {
                callbackContext.error(NETWORK_ERROR);
            }
        } else if ("signOut".equals(action)) {
            retval = true;
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "signOut is called");

            // Only one sign-out may be pending. The context is stored and answered later by the
            // handler when isAuthenticated becomes false, so a second call before that, or any
            // call while signed out, gets INVALID_AUTHENTICATION_STATE.
            if (_authenticationModel.isSignedIn() && _signOutCallbackContext == null) {
                _signOutCallbackContext = callbackContext;
                _authenticationModel.signOut();
            } else {
                callbackContext.error(INVALID_AUTHENTICATION_STATE);
            }
        } else if ("refreshSignIn".equals(action)) {
            retval = true;
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "refreshSignIn is called");

            // Offline calls are rejected before the limiter is consulted; an IOException from the
            // refresh is reported the same way as being offline.
            if (_networkUtils.isOnline()) {
                try {
                    if(!_refreshSignInLimiter.isLimited()) {
                        _entitlementService.refreshAuthToken();
                        callbackContext.success();
                    }else{
                        callbackContext.error(QUOTA_EXCEEDED_ERROR);
                    }
                } catch (IOException e) {
                   callbackContext.error(NETWORK_ERROR);
                }
            } else {
                callbackContext.error(NETWORK_ERROR);
            }

        } else if ("setAuthToken".equals(action)) {
            retval = true;
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "setAuthToken is called");

            // getString throws JSONException when no argument is given, and that propagates out of
            // execute instead of producing an error callback.
            String authToken = args.getString(0);
            // Validation runs in order: token present, then online, then limiter. An empty token
            // is therefore rejected even while offline and never reaches the limiter.
            if (Strings.isNullOrEmpty(authToken)) {
                callbackContext.error(INVALID_ARGUMENT_ERROR);
            } else if (!_networkUtils.isOnline()) {
                callbackContext.error(NETWORK_ERROR);
            } else{
                if(_setAuthTokenLimiter.isLimited()){
                    callbackContext.error(QUOTA_EXCEEDED_ERROR);
                }else {
                    try {
                        _entitlementService.authenticateWithToken(authToken);
                        callbackContext.success();
                    } catch (IOException e) {
                        callbackContext.error(NETWORK_ERROR);
                    } catch (EntitlementException entEx) {
                        // Maps the listed entitlement error codes to plugin codes;
                        // NETWORK_UNAVAILABLE shares NETWORK_ERROR with the IOException case
                        // above.
                        if (entEx.getErrorCode() == ViewerExceptionCode.UNAUTHORIZED) {
                            callbackContext.error(UNAUTHORIZED);
                        } else if (entEx.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE) {
                            callbackContext.error(AUTHENTICATION_SUPPORT_ERROR);
                        } else if (entEx.getErrorCode() == ViewerExceptionCode.UNKNOWN_ERROR) {
                            callbackContext.error(UNKNOWN_ERROR);
                        } else if (entEx.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                            callbackContext.error(NETWORK_ERROR);
                        }
                    }
                }
            }
        } else {
            // Returning false tells Cordova the action was not handled.
            retval = false;
            DpsLog.e(DpsLogCategory.PLUGIN_USER, "Unsupported method: %s", action);
        }

        return retval;
    }

    @Override
    public void onDestroy() {
        // Removes the handler added in initialize so the service's signal no longer calls into
        // this destroyed plugin.
        _entitlementService.getChangedSignal().remove(_authenticationChangedHandler);
    }

    //--------------------------------------------------------------------------------
    //EventHandlers
    //--------------------------------------------------------------------------------
    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _authenticationChangedHandler = new Signal
            .Handler<PropertyChange<AuthenticationProvider>>() {
        // Called for each change on the entitlement service signal. Only isAuthenticated and
        // authTokenChanged produce a message; any other property name leaves doDispatch false and
        // is ignored.
        @Override
        public void onDispatch(final PropertyChange<AuthenticationProvider> change) {
            try {
                JSONObject returnObj = new JSONObject();
                boolean doDispatch = false;

                if (change.getPropertyName().equals("isAuthenticated")) {

                    // The new value must be a non-null Boolean, because it is unboxed here.
                    boolean isEntitled = (Boolean) change.getNewValue();
                    if (isEntitled) {
                        returnObj.put("isAuthenticated", "true");
                        returnObj.put("authToken", _entitlementService.getAssociatedToken());
                    } else {
                        returnObj.put("isAuthenticated", "false");
                        //return empty authToken
                        returnObj.put("authToken", "");

                        // A false isAuthenticated is what completes a pending signOut; clearing
                        // the field afterwards lets the next signOut be accepted.
                        if (_signOutCallbackContext != null) {
                            _signOutCallbackContext.success();
                            _signOutCallbackContext = null;
                        }
                    }
                    doDispatch = true;
                } else if (change.getPropertyName().equals("authTokenChanged")) {
                    //The auth token changed so send it down.
                    returnObj.put("isAuthenticated", _entitlementService.isAuthenticated());
                    // For a token change, the token comes from the change itself, while the
                    // authenticated flag is read from the service at dispatch time.
                    returnObj.put("authToken", change.getNewValue());
                    doDispatch = true;
                }

                // keepCallback keeps the watcher's callback open for further updates. With no
                // watcher registered the message is built and dropped, though the signOut
                // completion above still happens.
                if (doDispatch) {
                    PluginResult result = new PluginResult(PluginResult.Status.OK, returnObj);
                    result.setKeepCallback(true);

                    if (_watchCallbackContext != null) {
                        _watchCallbackContext.sendPluginResult(result);
                    }
                }
            } catch (JSONException e) {
                // Only this update is lost; the subscription stays in place for later changes.
                DpsLog.w(DpsLogCategory.PLUGIN_USER, "JSONObject.put failed");
            }
        }
    };

}
