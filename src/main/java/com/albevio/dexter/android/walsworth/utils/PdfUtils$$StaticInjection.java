/*
 * Dagger static injection that fills the static PreferencesService field on PdfUtils. The linker
 * resolves the binding in attach(), and inject() then assigns the provided instance, so attach()
 * must run first.
 */
package com.albevio.dexter.android.walsworth.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class PdfUtils$$StaticInjection extends StaticInjection {
  private Binding<PreferencesService> _preferencesService;

  @Override public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.PreferencesService", PdfUtils.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    // Writes into a static field, so every caller of PdfUtils sees the same injected service from
    // this point on.
    PdfUtils._preferencesService = _preferencesService.get();
  }
}
