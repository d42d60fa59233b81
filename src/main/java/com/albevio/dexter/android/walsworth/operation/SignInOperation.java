/*
 * Operation that signs in by passing the username and password fixed at construction to the
 * injected AuthenticationProvider when doWork runs.
 */
package com.albevio.dexter.android.walsworth.operation;

import com.albevio.dexter.android.walsworth.auth.AuthenticationProvider;

import javax.inject.Inject;

public class SignInOperation extends Operation<Void> {

    private final String _username;
    private final String _password;

    @Inject
    AuthenticationProvider _authenticationProvider;

    protected SignInOperation(String username, String password) {
        super(true);
        this._username = username;
        this._password = password;
        this._isCancelable = true;
    }

    @Override
    protected void doWork() throws Throwable {
        // Any throwable from authenticate propagates out of doWork unchanged.
        _authenticationProvider.authenticate(_username, _password, null);
    }
}
