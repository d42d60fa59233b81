/*
 * Dagger binding for CQMApplication. attach resolves the PushService binding and the base-class
 * members binding. get builds a new instance and injects it. injectMembers sets _pushService and
 * then runs CQMCordovaPlugin's member injection on the same object.
 */
package com.albevio.dexter.android.walsworth.extensibility.application;

import com.albevio.dexter.android.walsworth.extensibility.CQMCordovaPlugin;
import com.albevio.dexter.android.walsworth.push.PushService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<CQMApplication>} implementation which also provides access to
 * {@code Binding<CQMApplication>} members.
 */
public final class CQMApplication$$InjectAdapter extends Binding<CQMApplication>
    implements MembersInjector<CQMApplication>, Provider<CQMApplication> {
  private Binding<PushService> _pushService;
  private Binding<CQMCordovaPlugin> supertype;

  public CQMApplication$$InjectAdapter() {
    // The first key is the provide key and the second is the members key; false marks the binding
    // as not a singleton.
    super("com.albevio.dexter.android.walsworth.extensibility.application.CQMApplication", "members/com.albevio.dexter.android.walsworth.extensibility.application.CQMApplication", false, CQMApplication.class);
  }

  @Override
  public void attach(Linker linker) {
    _pushService = (Binding<PushService>) linker.requestBinding("com.albevio.dexter.android.walsworth.push.PushService", CQMApplication.class, getClass().getClassLoader());
    // Requested by members key with mustHaveInjections false, so the base class need not declare
    // any @Inject members.
    supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.extensibility.CQMCordovaPlugin", CQMApplication.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_pushService);
    // Both go into the members set because the class has no injected constructor, only field
    // injection.
    injectMembersBindings.add(supertype);
  }

  @Override
  public CQMApplication get() {
    CQMApplication result = new CQMApplication();
    // A no-arg construction followed by field injection; _pushService is non-null only after this
    // call.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CQMApplication object) {
    object._pushService = _pushService.get();
    // Runs after the own field is set, so base-class members are filled on the same object.
    supertype.injectMembers(object);
  }

}
