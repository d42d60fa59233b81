/*
 * Lets the Dagger object graph build and fill NativeAuthenticationFragment without reflection. The
 * linker first calls attach to resolve one binding per injected dependency. getDependencies then
 * reports those bindings as members-injection dependencies so the graph can link and check them.
 * injectMembers or get finally copy each binding's value into the fragment's package-private
 * fields. The nine binding fields are the only state and stay null until attach has run, so attach
 * must come before get and injectMembers.
 */
package com.albevio.dexter.android.walsworth.auth;

import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.utils.ExternalIntentHandler;
import com.albevio.dexter.android.walsworth.utils.FontUtils;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts at once as the binding, the members injector and the provider for the fragment, so one
 * object serves both field injection into an existing instance and creation of a new one.
 */
public final class NativeAuthenticationFragment$$InjectAdapter extends Binding<NativeAuthenticationFragment> implements MembersInjector<NativeAuthenticationFragment>, Provider<NativeAuthenticationFragment> {
  /**
   * One binding per injected field of the fragment, in the order the fragment declares them; each
   * is set by attach and is null before it.
   */
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<EntitlementService> _entitlementService;
  private Binding<SettingsService> _settingsService;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<FontUtils> _fontUtils;

  /**
   * Registers the fragment's class name as the provide key and the same name prefixed with
   * members/ as the members key; false marks the binding as not a singleton, so each get call
   * builds a new fragment.
   */
  public NativeAuthenticationFragment$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.auth.NativeAuthenticationFragment", "members/com.albevio.dexter.android.walsworth.auth.NativeAuthenticationFragment", false, com.albevio.dexter.android.walsworth.auth.NativeAuthenticationFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request names the dependency by its fully qualified class name, records the fragment
    // class as the requester, and loads through this adapter's class loader.
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.auth.AuthenticationHandlerFactory", com.albevio.dexter.android.walsworth.auth.NativeAuthenticationFragment.class, getClass().getClassLoader());
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.auth.AuthProgressDialogFactory", com.albevio.dexter.android.walsworth.auth.NativeAuthenticationFragment.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.NetworkUtils", com.albevio.dexter.android.walsworth.auth.NativeAuthenticationFragment.class, getClass().getClassLoader());
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.ExternalIntentHandler", com.albevio.dexter.android.walsworth.auth.NativeAuthenticationFragment.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.albevio.dexter.android.walsworth.auth.AuthenticationModel", com.albevio.dexter.android.walsworth.auth.NativeAuthenticationFragment.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.albevio.dexter.android.walsworth.entitlement.EntitlementService", com.albevio.dexter.android.walsworth.auth.NativeAuthenticationFragment.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.SettingsService", com.albevio.dexter.android.walsworth.auth.NativeAuthenticationFragment.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.albevio.dexter.android.walsworth.chrome.ChromeCustomization", com.albevio.dexter.android.walsworth.auth.NativeAuthenticationFragment.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.FontUtils", com.albevio.dexter.android.walsworth.auth.NativeAuthenticationFragment.class, getClass().getClassLoader());
  }

  /**
   * All nine dependencies are field injections, so they go only into injectMembersBindings;
   * getBindings is left untouched because the fragment is built with its no-argument constructor
   * and takes no constructor arguments.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
  }

  @Override
  public com.albevio.dexter.android.walsworth.auth.NativeAuthenticationFragment get() {
    // Builds through the public no-argument constructor, then fills the fields, so the returned
    // fragment already holds every dependency.
    com.albevio.dexter.android.walsworth.auth.NativeAuthenticationFragment result = new com.albevio.dexter.android.walsworth.auth.NativeAuthenticationFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Overwrites each field with the current value of its binding; a null binding, as before attach,
   * would throw NullPointerException at the first assignment.
   */
  @Override
  public void injectMembers(com.albevio.dexter.android.walsworth.auth.NativeAuthenticationFragment object) {
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationModel = _authenticationModel.get();
    object._entitlementService = _entitlementService.get();
    object._settingsService = _settingsService.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
  }
}
