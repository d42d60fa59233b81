/*
 * Dagger binding that creates and fills CQMContext instances. attach asks the Linker for one
 * binding per injected service, plus the members binding of CQMCordovaPlugin. getDependencies
 * reports those same nine bindings as members-injection dependencies. injectMembers pulls each
 * service from its binding into the matching package-visible field, then hands the object to the
 * supertype binding for inherited members. get builds through the no-argument constructor and then
 * runs injectMembers. attach must run before get or injectMembers, because every binding field
 * stays null until it does.
 */
package com.albevio.dexter.android.walsworth.extensibility.context;

import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.extensibility.CQMCordovaPlugin;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code members/com.albevio.dexter.android.walsworth.extensibility.context.CQMContext}
 **/
public final class CQMContext$$InjectAdapter extends Binding<CQMContext> implements MembersInjector<CQMContext>, Provider<CQMContext> {
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<PinManager> _pinManager;
  private Binding<SettingsService> _settingsService;
  /**
   * Members-only binding for the superclass, so fields declared on CQMCordovaPlugin are injected
   * too. It is never used to construct anything.
   */
  private Binding<CQMCordovaPlugin> supertype;

  /**
   * The first key is the provide key and the second the members key. false marks the binding as
   * not a singleton, so each get builds a fresh CQMContext. The class argument records who
   * requires it, for error reporting.
   */
  public CQMContext$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.extensibility.context.CQMContext", "members/com.albevio.dexter.android.walsworth.extensibility.context.CQMContext", false, com.albevio.dexter.android.walsworth.extensibility.context.CQMContext.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
@Override public void attach(Linker linker) {
    // Each service is looked up by its fully qualified type name, with CQMContext as the requester
    // and this adapter's class loader for resolution. The returned raw Binding is cast to its
    // service type, and that cast is why the method suppresses unchecked warnings.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.SettingsService", com.albevio.dexter.android.walsworth.extensibility.context.CQMContext.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.NetworkUtils", com.albevio.dexter.android.walsworth.extensibility.context.CQMContext.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DeviceUtils", com.albevio.dexter.android.walsworth.extensibility.context.CQMContext.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.model.factory.EntityFactory", com.albevio.dexter.android.walsworth.extensibility.context.CQMContext.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DatabaseUtils", com.albevio.dexter.android.walsworth.extensibility.context.CQMContext.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", com.albevio.dexter.android.walsworth.extensibility.context.CQMContext.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.albevio.dexter.android.walsworth.entitlement.EntitlementService", com.albevio.dexter.android.walsworth.extensibility.context.CQMContext.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager", com.albevio.dexter.android.walsworth.extensibility.context.CQMContext.class, getClass().getClassLoader());
    // Requested under the members/ key with the extra flags false and true, so the parent may have
    // no injectable members at all. It is also linked as a library binding rather than a required
    // entry point.
    supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.extensibility.CQMCordovaPlugin", com.albevio.dexter.android.walsworth.extensibility.context.CQMContext.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies at run time.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All nine bindings go into the members set and none into the get set. That matches
    // injectMembers, which fills fields and calls no constructor arguments.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns an instance of CQMContext for the dependency
   * {@code com.albevio.dexter.android.walsworth.extensibility.context.CQMContext} that is injected
   * with its members as required.
   */
  @Override public com.albevio.dexter.android.walsworth.extensibility.context.CQMContext get() {
    // Construction uses the plain constructor, and injectMembers then overwrites each injected
    // field with the value from its binding.
    CQMContext result = new com.albevio.dexter.android.walsworth.extensibility.context.CQMContext();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated members in the given instance
   * with the dependencies specified in
   * {@link #getDependencies(Set, Set)}.
   */
  @Override public void injectMembers(com.albevio.dexter.android.walsworth.extensibility.context.CQMContext object) {
    object._settingsService = _settingsService.get();
    object._networkUtils = _networkUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._entityFactory = _entityFactory.get();
    object._databaseUtils = _databaseUtils.get();
    object._executor = _executor.get();
    object._entitlementService = _entitlementService.get();
    object._pinManager = _pinManager.get();
    // The subclass fields are filled first. The superclass members are injected last through the
    // supertype binding.
    supertype.injectMembers(object);
  }
}
