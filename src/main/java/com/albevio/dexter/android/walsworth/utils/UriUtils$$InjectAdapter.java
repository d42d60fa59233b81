/*
 * Supplies UriUtils instances to Dagger; the false flag means no singleton caching, so each
 * request gets a fresh object.
 */
package com.albevio.dexter.android.walsworth.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class UriUtils$$InjectAdapter extends Binding<UriUtils> implements Provider<UriUtils> {

  public UriUtils$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.utils.UriUtils", "members/com.albevio.dexter.android.walsworth.utils.UriUtils", false, UriUtils.class);
  }

  @Override
  public UriUtils get() {
    // No members are injected here, because UriUtils keeps its dependencies in static fields.
    UriUtils result = new UriUtils();
    return result;
  }

}
