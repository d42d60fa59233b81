/*
 * Fills the static _pinUtils field of PinNotificationService. attach resolves the PinUtils binding
 * through the linker, and inject then writes its value into the static field, so attach must come
 * first.
 */
package com.albevio.dexter.android.walsworth.collectionview.pinning;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding from com.albevio.dexter.android.walsworth.collectionview.pinning.PinNotificationService and members to static members of com.albevio.dexter.android.walsworth.collectionview.pinning.PinNotificationService.
 **/
public final class PinNotificationService$$StaticInjection extends StaticInjection {
  private Binding<PinUtils> _pinUtils;

  @Override
  public void attach(Linker linker) {
    _pinUtils = (Binding<PinUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.pinning.PinUtils", com.albevio.dexter.android.walsworth.collectionview.pinning.PinNotificationService.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // Every service instance and both static update methods read this one shared value.
    com.albevio.dexter.android.walsworth.collectionview.pinning.PinNotificationService._pinUtils = _pinUtils.get();
  }
}
