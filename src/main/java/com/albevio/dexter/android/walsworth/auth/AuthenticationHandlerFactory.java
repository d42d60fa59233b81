/*
 * Creates an AuthenticationHandler for a given fragment, then has the application ObjectGraph fill
 * its injected fields, since Dagger cannot supply the fragment argument itself.
 */
package com.albevio.dexter.android.walsworth.auth;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthenticationHandlerFactory {
	@Inject
	ObjectGraph _applicationGraph;
	
	@Inject 
	public AuthenticationHandlerFactory() {}
	
	public AuthenticationHandler createAuthenticationHandler(final NativeAuthenticationFragment authFragment) {
		AuthenticationHandler handler = new AuthenticationHandler(authFragment);
		_applicationGraph.inject(handler);
		return handler;
	}
}
