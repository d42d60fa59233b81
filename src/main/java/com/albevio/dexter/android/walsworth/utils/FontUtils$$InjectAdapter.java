/*
 * Dagger binding that supplies a single FontUtils built with its no-argument constructor.
 * FontUtils has no injected fields, so the binding does no linking or member injection.
 */
package com.albevio.dexter.android.walsworth.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class FontUtils$$InjectAdapter extends Binding<FontUtils> implements Provider<FontUtils> {

  public FontUtils$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.utils.FontUtils", "members/com.albevio.dexter.android.walsworth.utils.FontUtils", true, FontUtils.class);
  }

  @Override public FontUtils get() {
    FontUtils result = new FontUtils();
    return result;
  }
}
