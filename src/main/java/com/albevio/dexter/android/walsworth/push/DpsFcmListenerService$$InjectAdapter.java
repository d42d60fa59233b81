/*
 * Dependency-injection binding for DpsFcmListenerService. attach looks up the PushService binding
 * and the members binding of FirebaseMessagingService. get builds an instance with the no-argument
 * constructor and then calls injectMembers, which fills _pushService and passes the object on to
 * the supertype binding. attach must run before get or injectMembers, since both read the binding
 * fields it sets.
 */
package com.albevio.dexter.android.walsworth.push;

import com.google.firebase.messaging.FirebaseMessagingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsFcmListenerService$$InjectAdapter extends Binding<DpsFcmListenerService> implements MembersInjector<DpsFcmListenerService>, Provider<DpsFcmListenerService> {
  private Binding<PushService> _pushService;
  private Binding<FirebaseMessagingService> supertype;

  public DpsFcmListenerService$$InjectAdapter() {
    // The false flag leaves this binding unscoped, and get builds a new service on every call.
    super("com.albevio.dexter.android.walsworth.push.DpsFcmListenerService", "members/com.albevio.dexter.android.walsworth.push.DpsFcmListenerService", false, DpsFcmListenerService.class);
  }

  @Override
  public void attach(Linker linker) {
    _pushService = (Binding<PushService>) linker.requestBinding("com.albevio.dexter.android.walsworth.push.PushService", DpsFcmListenerService.class, getClass().getClassLoader());
    supertype = (Binding<FirebaseMessagingService>) linker.requestBinding("members/com.google.firebase.messaging.FirebaseMessagingService", DpsFcmListenerService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only member bindings are reported because the constructor takes no injected arguments, so
    // getBindings stays empty.
    injectMembersBindings.add(_pushService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DpsFcmListenerService get() {
    DpsFcmListenerService result = new DpsFcmListenerService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsFcmListenerService object) {
    object._pushService = _pushService.get();
    supertype.injectMembers(object);
  }

}
