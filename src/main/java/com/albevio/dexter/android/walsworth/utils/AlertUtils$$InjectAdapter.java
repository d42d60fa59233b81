/*
 * Dagger binding that provides AlertUtils by calling its no-argument constructor and then filling
 * its injected fields. attach requests the five dependency bindings from the linker, and
 * getDependencies lists them as members-injection dependencies. injectMembers pulls an instance
 * from each binding and stores it in the matching package-private field. get chains construction
 * and injectMembers, while injectMembers alone can fill an object created elsewhere. attach must
 * run first, or every binding field is still null when get or injectMembers runs.
 */
package com.albevio.dexter.android.walsworth.utils;

import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils> implements MembersInjector<AlertUtils>, Provider<AlertUtils> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<FontUtils> _fontUtils;

  public AlertUtils$$InjectAdapter() {
    // The true flag marks the binding singleton, matching the @Singleton annotation on AlertUtils.
    super("com.albevio.dexter.android.walsworth.utils.AlertUtils", "members/com.albevio.dexter.android.walsworth.utils.AlertUtils", true, AlertUtils.class);
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
   _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.PreferencesService", AlertUtils.class, getClass().getClassLoader());
   _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.NetworkUtils", AlertUtils.class, getClass().getClassLoader());
   _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", AlertUtils.class, getClass().getClassLoader());
   _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.albevio.dexter.android.walsworth.chrome.ChromeCustomization", AlertUtils.class, getClass().getClassLoader());
   _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.FontUtils", AlertUtils.class, getClass().getClassLoader());
  }
  
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These go in injectMembersBindings because AlertUtils receives them through fields after
    // construction, not through constructor arguments.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
  }
  
  @Override
  public AlertUtils get() {
    AlertUtils result = new AlertUtils();
    injectMembers(result);
    return result;
  }
  
  @Override
  public void injectMembers(AlertUtils object) {
    object._preferencesService = _preferencesService.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
  }

}
