/*
 * Fills the static dependency fields of UriUtils through Dagger's static injection. Dagger first
 * calls attach, which asks the linker for the handler and resource-utils bindings, and then calls
 * inject, which copies their current instances into the shared static fields.
 */
package com.albevio.dexter.android.walsworth.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class UriUtils$$StaticInjection extends StaticInjection {
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  @Override public void attach(Linker linker) {
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.ExternalIntentHandler", UriUtils.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.SharedResourceUtils", UriUtils.class, getClass().getClassLoader());
  }

  /**
   * Relies on the bindings requested in attach; if this ran first, both fields would still be null
   * and get() would throw. The values land in static fields, so every UriUtils caller sees them.
   */
  @Override public void inject() {
    UriUtils._externalIntentHandler = _externalIntentHandler.get();
    UriUtils._sharedResourceUtils = _sharedResourceUtils.get();
  }
}
