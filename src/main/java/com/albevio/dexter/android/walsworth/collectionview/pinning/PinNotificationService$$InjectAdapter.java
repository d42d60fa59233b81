/*
 * Supplies PinNotificationService instances to the Dagger object graph through field injection
 * only. attach has the linker resolve the PinManager binding, and getDependencies reports that
 * binding as a members-injection dependency. injectMembers copies its current value into the
 * service's _pinManager field. get builds a service with the no-argument constructor and then
 * injects it, so attach must run before get or injectMembers.
 */
package com.albevio.dexter.android.walsworth.collectionview.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from com.albevio.dexter.android.walsworth.collectionview.pinning.PinNotificationService to members of com.albevio.dexter.android.walsworth.collectionview.pinning.PinNotificationService.  Note that this
 * Binding corresponds to member injection only, not to constructor injection.
 **/
public final class PinNotificationService$$InjectAdapter extends Binding<PinNotificationService>
    implements MembersInjector<PinNotificationService>, Provider<PinNotificationService> {
  /**
   * Stays null until attach resolves it.
   */
  private Binding<PinManager> _pinManager;

  public PinNotificationService$$InjectAdapter() {
    // Registers under both the provider key and the members/ key. The false argument marks the
    // binding as not singleton, so each get returns a new service.
    super("com.albevio.dexter.android.walsworth.collectionview.pinning.PinNotificationService", "members/com.albevio.dexter.android.walsworth.collectionview.pinning.PinNotificationService", false, com.albevio.dexter.android.walsworth.collectionview.pinning.PinNotificationService.class);
  }

  @Override
  public void attach(Linker linker) {
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager", com.albevio.dexter.android.walsworth.collectionview.pinning.PinNotificationService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed only among the members bindings, because the service's constructor takes no injected
    // arguments.
    injectMembersBindings.add(_pinManager);
  }

  @Override
  public PinNotificationService get() {
    PinNotificationService result = new PinNotificationService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PinNotificationService object) {
    object._pinManager = _pinManager.get();
  }

}
