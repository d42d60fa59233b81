package com.albevio.dexter.android.walsworth.operation.update;

import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper;
import com.albevio.dexter.android.walsworth.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A class representing a compile-time generated injector.
 * This class is used to inject dependencies in {@link com.albevio.dexter.android.walsworth.operation.update.SharedResourceUpdateCheckOperation}
 * instance.
 */
public final class SharedResourceUpdateCheckOperation$$InjectAdapter extends Binding<SharedResourceUpdateCheckOperation> implements MembersInjector<SharedResourceUpdateCheckOperation> {
  private Binding<SettingsService> _settingsService;
  private Binding<EntitlementHelper> _entitlementHelper;
  private Binding<Operation> supertype;

  public SharedResourceUpdateCheckOperation$$InjectAdapter() {
    // The "members/" key means this binding only fills fields. Instances are built by callers with
    // a reference and a parent collection.
    super(null, "members/com.albevio.dexter.android.walsworth.operation.update.SharedResourceUpdateCheckOperation", false, SharedResourceUpdateCheckOperation.class);
  }

  /**
   * Used internally to link bindings/providers together at run-time
   * according to their dependencies. This method is only called once
   * all bindings have been created from the factory methods and before
   * they have been used to inject values into members or instances of
   * the type with which this Binding has been associated.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Key strings must match the dependencies' fully qualified class names exactly.
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.SettingsService", SharedResourceUpdateCheckOperation.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>)linker.requestBinding("com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper", SharedResourceUpdateCheckOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>)linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.Operation", SharedResourceUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All dependencies are reported as member dependencies, because nothing is passed to a
    // constructor.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entitlementHelper);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any member fields on the given object, in this case the
   * field defined in the parent class.
   */
  @Override
  public void injectMembers(SharedResourceUpdateCheckOperation object) {
    // The fields have no access modifier, so this same-package adapter can assign them.
    // Operation's fields are filled afterwards.
    object._settingsService = _settingsService.get();
    object._entitlementHelper = _entitlementHelper.get();
    supertype.injectMembers(object);
  }

}
