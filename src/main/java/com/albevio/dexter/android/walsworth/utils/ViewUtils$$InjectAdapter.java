/*
 * Supplies ViewUtils instances to Dagger; the true flag matches the @Singleton annotation, so
 * Dagger keeps one shared instance.
 */
package com.albevio.dexter.android.walsworth.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ViewUtils$$InjectAdapter extends Binding<ViewUtils> implements Provider<ViewUtils> {

  public ViewUtils$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.utils.ViewUtils", "members/com.albevio.dexter.android.walsworth.utils.ViewUtils", true, ViewUtils.class);
  }

  @Override
  public ViewUtils get() {
    ViewUtils result = new ViewUtils();
    return result;
  }

}
