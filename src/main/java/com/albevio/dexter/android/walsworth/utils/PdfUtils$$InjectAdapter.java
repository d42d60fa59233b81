/*
 * Dagger binding that supplies PdfUtils by calling its no-argument constructor; the false flag
 * marks it as non-singleton, so each get() builds a new instance.
 */
package com.albevio.dexter.android.walsworth.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PdfUtils$$InjectAdapter extends Binding<PdfUtils> implements Provider<PdfUtils> {
  public PdfUtils$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.utils.PdfUtils", "members/com.albevio.dexter.android.walsworth.utils.PdfUtils", false, PdfUtils.class);
  }

  @Override
  public PdfUtils get() {
    PdfUtils result = new PdfUtils();
    return result;
  }
}
