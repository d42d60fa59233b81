/*
 * Supplies the singleton PinUtils to the Dagger graph through constructor injection. attach asks
 * the linker for the SettingsService and BitmapFactory bindings, and getDependencies reports both
 * as get-time dependencies. get passes their current values to the PinUtils constructor. attach
 * must run before get, since the two binding fields stay null until then.
 */
package com.albevio.dexter.android.walsworth.collectionview.pinning;

import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.image.BitmapFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from the constructor of com.albevio.dexter.android.walsworth.collectionview.pinning.PinUtils to its dependent bindings.
 **/
public final class PinUtils$$InjectAdapter extends Binding<PinUtils> implements Provider<PinUtils> {
  private Binding<SettingsService> settingsService;
  private Binding<BitmapFactory> bitmapFactory;

  public PinUtils$$InjectAdapter() {
    // The true argument marks the binding as singleton, matching the @Singleton annotation on
    // PinUtils, so the graph reuses one instance.
    super("com.albevio.dexter.android.walsworth.collectionview.pinning.PinUtils", "members/com.albevio.dexter.android.walsworth.collectionview.pinning.PinUtils", true, com.albevio.dexter.android.walsworth.collectionview.pinning.PinUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    settingsService = (Binding<SettingsService>) linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.SettingsService", com.albevio.dexter.android.walsworth.collectionview.pinning.PinUtils.class, getClass().getClassLoader());
    bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.image.BitmapFactory", com.albevio.dexter.android.walsworth.collectionview.pinning.PinUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into getBindings rather than injectMembersBindings, because they are constructor
    // arguments and PinUtils has no injected fields.
    getBindings.add(settingsService);
    getBindings.add(bitmapFactory);
  }

  @Override
  public PinUtils get() {
    com.albevio.dexter.android.walsworth.collectionview.pinning.PinUtils result = new com.albevio.dexter.android.walsworth.collectionview.pinning.PinUtils(settingsService.get(), bitmapFactory.get());
    return result;
  }

}
