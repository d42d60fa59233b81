/*
 * Members-injection binding for EntityRefreshOperation. attach resolves one binding per injected
 * field plus a binding for Operation's members, and getDependencies reports them all to the graph.
 * injectMembers then copies each resolved instance into the matching field and delegates to the
 * Operation binding. attach must run before injectMembers, because the binding fields stay null
 * until linking. The collection and layout adapters request this binding as their supertype, so
 * injection fills subclass fields first, then these fields, then Operation's.
 */
package com.albevio.dexter.android.walsworth.operation.refresh;

import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper;
import com.albevio.dexter.android.walsworth.logging.LoggingService;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.VersionedEntityMimeTypes;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding&lt;EntityRefreshOperation>; used to inject members on instances of EntityRefreshOperation
 * (and its subclasses) where no constructor injection is desired or performed.
 */
public final class EntityRefreshOperation$$InjectAdapter extends Binding<EntityRefreshOperation>
                             implements MembersInjector<EntityRefreshOperation> {
  private Binding<EntitlementHelper> _entitlementHelper;
  private Binding<EntityFactory> _entityFactory;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<HttpUtils> _httpUtils;
  private Binding<LoggingService> _loggingService;
  private Binding<SettingsService> _settingsService;
  private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
  /**
   * A members-only binding for Operation, used to fill the fields declared on the superclass after
   * this class's own fields.
   */
  private Binding<Operation> supertype;

  public EntityRefreshOperation$$InjectAdapter() {
    // The null provide key and the "members/" key make this a members-only, non-singleton binding:
    // it fills fields on existing instances and never creates one.
    super(null, "members/com.albevio.dexter.android.walsworth.operation.refresh.EntityRefreshOperation", false, EntityRefreshOperation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each request uses the dependency's fully qualified class name as its key and names
    // EntityRefreshOperation as the class that requires it.
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding(
        "com.albevio.dexter.android.walsworth.utils.HttpUtils", EntityRefreshOperation.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding(
        "com.albevio.dexter.android.walsworth.configuration.SettingsService", EntityRefreshOperation.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding(
        "com.albevio.dexter.android.walsworth.model.factory.EntityFactory", EntityRefreshOperation.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>)linker.requestBinding(
        "com.albevio.dexter.android.walsworth.logging.LoggingService", EntityRefreshOperation.class, getClass().getClassLoader());
    _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>)linker.requestBinding(
        "com.albevio.dexter.android.walsworth.operation.VersionedEntityMimeTypes", EntityRefreshOperation.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>)linker.requestBinding(
        "com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper", EntityRefreshOperation.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>)linker.requestBinding(
        "com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser", EntityRefreshOperation.class, getClass().getClassLoader());
    // Unlike the field requests, the supertype request passes two extra flags, so Operation is not
    // required to declare injectable members of its own.
    supertype = (Binding<Operation>)linker.requestBinding(
        "members/com.albevio.dexter.android.walsworth.operation.Operation", EntityRefreshOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Returns the binding's dependencies via the injectMembersBindings Set.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only injectMembersBindings is filled and getBindings is left untouched, because this binding
    // supplies no instances; the graph uses the set to check that every dependency can be
    // satisfied.
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_versionedMimeTypes);
    injectMembersBindings.add(_entitlementHelper);
    injectMembersBindings.add(_entityParser);
    // Listing the supertype as well means Operation's own dependencies are checked along with this
    // binding's.
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any member fields annotated with @Inject on the supplied object
   * according to this binding's dependencies.  This binding must be linked
   * via the {@link Binding#attach(dagger.internal.Linker)} before calling this method.
   */
  @Override public void injectMembers(EntityRefreshOperation object) {
    // get() on each binding returns the instance for that dependency; whether the instance is
    // shared or new depends on that binding's scope, not on this adapter.
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._loggingService = _loggingService.get();
    object._versionedMimeTypes = _versionedMimeTypes.get();
    object._entitlementHelper = _entitlementHelper.get();
    object._entityParser = _entityParser.get();
    // Delegating to the Operation binding fills the fields declared on Operation, which completes
    // injection up the class hierarchy.
    supertype.injectMembers(object);
  }

}
