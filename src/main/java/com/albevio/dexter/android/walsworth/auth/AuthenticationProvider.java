/*
 * Contract for the authentication back end that AuthenticationModel wraps. Its change signal is
 * expected to report the property names isAuthenticated and isAuthenticationEnabled, the only ones
 * the model acts on.
 */
package com.albevio.dexter.android.walsworth.auth;

import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;

public interface AuthenticationProvider {
    public abstract boolean isAuthenticationUsingWebView();
    public abstract boolean isAuthenticationEnabled();  // Does this app have authentication?
    public abstract boolean isAuthenticated(); // Has the user been successfully authenticated
    public abstract boolean authenticate(String userName, String password, String authWebpageUrl)
            throws Exception;
    public abstract void logout();
    public abstract Signal<PropertyChange<AuthenticationProvider>> getChangedSignal();
}
