/*
 * Singleton that hands out a fresh AuthProgressDialog on every call and holds no state of its own.
 */
package com.albevio.dexter.android.walsworth.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthProgressDialogFactory {
    @Inject
	public AuthProgressDialogFactory() {
	}

	public AuthProgressDialog createAuthProgressDialog() {
		return new AuthProgressDialog();
	}
}
