/*
 * Dagger binding that supplies AuthProgressDialogFactory through its no-argument constructor. It
 * requests no other bindings and injects nothing. The true flag passed to the Binding constructor
 * marks it singleton, so the graph reuses one instance.
 */
package com.albevio.dexter.android.walsworth.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a singleton {@code AuthProgressDialogFactory}.
 */
public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory> implements Provider<AuthProgressDialogFactory> {

  public AuthProgressDialogFactory$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.auth.AuthProgressDialogFactory", "members/com.albevio.dexter.android.walsworth.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
  }

  @Override
  public AuthProgressDialogFactory get() {
    AuthProgressDialogFactory result = new AuthProgressDialogFactory();    return result;
  }

}
