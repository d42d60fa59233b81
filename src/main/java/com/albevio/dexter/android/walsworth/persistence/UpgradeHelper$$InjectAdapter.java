/*
 * Dagger binding for UpgradeHelper. attach requests seven bindings by key. getDependencies lists
 * all of them as field-injection dependencies. get creates the helper with its no-argument
 * constructor, then injectMembers assigns each field from its binding. attach must run first,
 * because get and injectMembers read the bindings it stores and would find them null otherwise.
 */
package com.albevio.dexter.android.walsworth.persistence;

import com.albevio.dexter.android.walsworth.analytics.AnalyticsAppEvents;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.utils.FileUtils;
import com.albevio.dexter.android.walsworth.utils.SharedPreferencesFactory;
import com.albevio.dexter.android.walsworth.utils.StorageUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<T>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting Properties annotated with {@ code @javax.inject.Inject}</li>
 * </ul>
 *
 * Notes:
 * This class is instantiated by reflection.
 * Do not modify this class.
 */
public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
  /**
   * One binding per injected UpgradeHelper field; each stays null until attach runs.
   */
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<FileUtils> _fileUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<StorageUtils> _storageUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AnalyticsAppEvents> _appEvents;

  public UpgradeHelper$$InjectAdapter() {
    // The third argument passes true, marking this binding as a singleton so the linker keeps one
    // UpgradeHelper for the graph.
    super("com.albevio.dexter.android.walsworth.persistence.UpgradeHelper", "members/com.albevio.dexter.android.walsworth.persistence.UpgradeHelper", true, UpgradeHelper.class);
  }

  /** {@inheritDoc} */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name. UpgradeHelper.class is given as the
    // requester, which the linker uses to report who needed a binding it cannot find.
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.SharedPreferencesFactory", UpgradeHelper.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.albevio.dexter.android.walsworth.entitlement.EntitlementService", UpgradeHelper.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.FileUtils", UpgradeHelper.class, getClass().getClassLoader());
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", UpgradeHelper.class, getClass().getClassLoader());
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.StorageUtils", UpgradeHelper.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.SettingsService", UpgradeHelper.class, getClass().getClassLoader());
    // _appEvents is the only field whose name differs from its type's simple name; the key still
    // follows the type, AnalyticsAppEvents.
    _appEvents = (Binding<AnalyticsAppEvents>) linker.requestBinding("com.albevio.dexter.android.walsworth.analytics.AnalyticsAppEvents", UpgradeHelper.class, getClass().getClassLoader());
  }

  /** {@inheritDoc} */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go into injectMembersBindings and none into getBindings, because the constructor
    // takes no arguments and every dependency arrives through a field.
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_appEvents);
  }

  /** {@inheritDoc} */
  @Override
  public UpgradeHelper get() {
    // The object is built before any field is set, so UpgradeHelper's constructor sees all seven
    // fields as null.
    UpgradeHelper result = new UpgradeHelper();
    injectMembers(result);
    return result;
  }

  /** {@inheritDoc} */
  @Override
  public void injectMembers(UpgradeHelper object) {
    // Fields are assigned in the order listed, and each get() may construct its dependency on
    // first use. A failure partway through leaves the earlier fields set and the later ones null.
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._entitlementService = _entitlementService.get();
    object._fileUtils = _fileUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._storageUtils = _storageUtils.get();
    object._settingsService = _settingsService.get();
    object._appEvents = _appEvents.get();
  }
}
