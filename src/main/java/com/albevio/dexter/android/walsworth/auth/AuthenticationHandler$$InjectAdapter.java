/*
 * Dagger members injector for AuthenticationHandler. attach looks up the ThreadUtils and
 * AuthenticationModel bindings, getDependencies reports both as members-only needs, and
 * injectMembers fills the handler's two package-private fields. The null provide key means the
 * graph cannot construct a handler, since its constructor needs a fragment. Instances come from
 * AuthenticationHandlerFactory, which calls inject after new.
 */
package com.albevio.dexter.android.walsworth.auth;

import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing an {@code AuthenticationHandler}'s members.
 */
public final class AuthenticationHandler$$InjectAdapter extends Binding<AuthenticationHandler> implements MembersInjector<AuthenticationHandler> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<AuthenticationModel> _authenticationModel;

  public AuthenticationHandler$$InjectAdapter() {
    super(null, "members/com.albevio.dexter.android.walsworth.auth.AuthenticationHandler", false, AuthenticationHandler.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", AuthenticationHandler.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.albevio.dexter.android.walsworth.auth.AuthenticationModel", AuthenticationHandler.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_authenticationModel);
  }

  @Override
  public void injectMembers(AuthenticationHandler object) {
    // attach must have run first, otherwise both binding fields are still null here.
    object._threadUtils = _threadUtils.get();
    object._authenticationModel = _authenticationModel.get();
  }

}
