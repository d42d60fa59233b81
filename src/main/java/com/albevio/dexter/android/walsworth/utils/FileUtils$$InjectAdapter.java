/*
 * Dagger binding that supplies a single FileUtils built with its no-argument constructor.
 * FileUtils has no injected fields, so the binding does no linking or member injection.
 */
package com.albevio.dexter.android.walsworth.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class FileUtils$$InjectAdapter extends Binding<FileUtils> implements Provider<FileUtils> {

  public FileUtils$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.utils.FileUtils", "members/com.albevio.dexter.android.walsworth.utils.FileUtils", true, FileUtils.class);
  }

  @Override public FileUtils get() {
    FileUtils result = new FileUtils();
    return result;
  }
}
