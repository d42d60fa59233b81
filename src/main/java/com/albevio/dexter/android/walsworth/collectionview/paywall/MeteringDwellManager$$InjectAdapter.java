/*
 * Lets the Dagger object graph fill the eight injectable fields of MeteringDwellManager. The
 * linker first calls attach, which looks up one binding per dependency by its fully qualified type
 * name. getDependencies then reports those same bindings so the graph can link them, and
 * injectMembers pulls an instance from each binding and writes it into the matching field. attach
 * must run before the other two methods, because until then every binding field is null.
 */
package com.albevio.dexter.android.walsworth.collectionview.paywall;

import com.albevio.dexter.android.walsworth.analytics.ArticleEvents;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.FontUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Serves only as a members injector: it sets fields on an instance that already exists and never
 * constructs one.
 */
public final class MeteringDwellManager$$InjectAdapter extends Binding<MeteringDwellManager> implements MembersInjector<MeteringDwellManager> {
  /**
   * Each field holds the linked binding for one dependency of the same name in
   * MeteringDwellManager and is assigned only in attach.
   */
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntitlementService> _entitlementService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ArticleEvents> _articleEvents;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<FontUtils> _fontUtils;

  public MeteringDwellManager$$InjectAdapter() {
    // The null provide key with a "members/" key makes this a members-only binding, and the false
    // argument marks it as not a singleton.
    super(null, "members/com.albevio.dexter.android.walsworth.collectionview.paywall.MeteringDwellManager", false, MeteringDwellManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Every request passes MeteringDwellManager.class as the requiring type and this class's
    // loader to resolve the key; the result is cast because requestBinding is untyped.
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", MeteringDwellManager.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.albevio.dexter.android.walsworth.entitlement.EntitlementService", MeteringDwellManager.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DeviceUtils", MeteringDwellManager.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.SettingsService", MeteringDwellManager.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", MeteringDwellManager.class, getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>)linker.requestBinding("com.albevio.dexter.android.walsworth.analytics.ArticleEvents", MeteringDwellManager.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.albevio.dexter.android.walsworth.chrome.ChromeCustomization", MeteringDwellManager.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.FontUtils", MeteringDwellManager.class, getClass().getClassLoader());
  }

  /**
   * Visits all registered bindings for the type hierarchy of a given type.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight go into injectMembersBindings rather than getBindings, since they feed field
    // injection and not a constructor.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_articleEvents);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
  }

  /**
   * Copies all registered bindings to fields in {@code object}.
   */
  @Override
  public void injectMembers(MeteringDwellManager object) {
    // Each get() takes its instance from the linked binding, so whether a value is new or shared
    // depends on that binding's scope.
    object._executor = _executor.get();
    object._entitlementService = _entitlementService.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._articleEvents = _articleEvents.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
  }
}
