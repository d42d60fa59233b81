/*
 * Dagger binding that builds ActivityLifecycleService through its constructor. attach looks up the
 * MainApplication and SignalFactory bindings from the linker. getDependencies reports them as
 * construction dependencies. get asks each binding for an instance and passes both to the
 * constructor. attach must run before get, because both fields stay null until it does.
 */
package com.albevio.dexter.android.walsworth.utils;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    // Passes the provide key, the members key, true to mark the binding singleton, and the class
    // that requires it.
    super("com.albevio.dexter.android.walsworth.utils.ActivityLifecycleService", "members/com.albevio.dexter.android.walsworth.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
   app = (Binding<MainApplication>) linker.requestBinding("com.albevio.dexter.android.walsworth.MainApplication", ActivityLifecycleService.class, getClass().getClassLoader());
   signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", ActivityLifecycleService.class, getClass().getClassLoader());
  }
  
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These go in getBindings, not injectMembersBindings, because both values are constructor
    // arguments.
    getBindings.add(app);
    getBindings.add(signalFactory);
  }
  
  @Override
  public ActivityLifecycleService get() {
    ActivityLifecycleService result = new ActivityLifecycleService(app.get(), signalFactory.get());
    return result;
  }

}
