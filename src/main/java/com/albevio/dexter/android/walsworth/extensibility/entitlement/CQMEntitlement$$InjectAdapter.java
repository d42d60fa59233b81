/*
 * Dagger binding for CQMEntitlement. attach resolves four service bindings plus the
 * CQMCordovaPlugin members binding. get constructs a new plugin and injects it. injectMembers
 * copies each resolved service into the matching @Inject field and then delegates to the
 * base-class members binding. CQMEntitlement.initialize uses this binding through the application
 * graph, so the services are set only after that call.
 */
package com.albevio.dexter.android.walsworth.extensibility.entitlement;

import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.extensibility.CQMCordovaPlugin;
import com.albevio.dexter.android.walsworth.purchasing.PurchasingService;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<CQMEntitlement>} implementation which also provides access to
 * {@code Binding<CQMEntitlement>} members.
 */
public final class CQMEntitlement$$InjectAdapter extends Binding<CQMEntitlement>
    implements MembersInjector<CQMEntitlement>, Provider<CQMEntitlement> {
  /**
   * Each field is filled by attach and read only in injectMembers, so attach must run before any
   * injection.
   */
  private Binding<EntitlementService> _entitlementService;
  private Binding<PurchasingService> _purchasingService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<CQMCordovaPlugin> supertype;

  /**
   * The first argument is the provide key, the second the members key; false makes the binding not
   * a singleton.
   */
  public CQMEntitlement$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.extensibility.entitlement.CQMEntitlement", "members/com.albevio.dexter.android.walsworth.extensibility.entitlement.CQMEntitlement", false, CQMEntitlement.class);
  }

  @Override
  public void attach(Linker linker) {
    // Requested by class name as the key, with CQMEntitlement named as the requiring class for
    // error reporting.
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.albevio.dexter.android.walsworth.entitlement.EntitlementService", CQMEntitlement.class, getClass().getClassLoader());
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("com.albevio.dexter.android.walsworth.purchasing.PurchasingService", CQMEntitlement.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", CQMEntitlement.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DatabaseUtils", CQMEntitlement.class, getClass().getClassLoader());
    // mustHaveInjections false lets the base class resolve even when it declares no @Inject
    // fields.
    supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.extensibility.CQMCordovaPlugin", CQMEntitlement.class, getClass().getClassLoader(), false, true);
  }
  
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into the members set; the getBindings set is untouched because construction
    // takes no arguments.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_purchasingService);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CQMEntitlement get() {
    // The no-arg constructor leaves the injected fields null until injectMembers below fills them.
    CQMEntitlement result = new CQMEntitlement();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CQMEntitlement object) {
    // A new get() is called for each field on every injection, so what each instance receives is
    // up to the providing binding.
    object._entitlementService = _entitlementService.get();
    object._purchasingService = _purchasingService.get();
    object._executor = _executor.get();
    object._databaseUtils = _databaseUtils.get();
    // The base-class members step runs last, after all four services are set.
    supertype.injectMembers(object);
  }

}
