package com.albevio.dexter.android.walsworth.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<StorageLocation>} implementation which injects the
 * annotated fields of {@code StorageLocation} instances.
 */
public final class StorageLocation$$InjectAdapter extends Binding<StorageLocation> implements MembersInjector<StorageLocation> {
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;

  public StorageLocation$$InjectAdapter() {
    // The provide key is null because StorageLocation has no @Inject constructor. Only its fields
    // are injected, and it is not a singleton.
    super(null, "members/com.albevio.dexter.android.walsworth.utils.StorageLocation", false, StorageLocation.class);
  }

  /**
   * Used internally by Dagger to resolve references to types
   * specified in {@code @Inject}-annotated fields.
   */
  @Override public void attach(Linker linker) {
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.StorageUtils", StorageLocation.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.FileUtils", StorageLocation.class, getClass().getClassLoader());
  }

  /**
   * Adds this class's field dependencies to {@code injectMembersBindings}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
  }

  /**
   * Injects the annotated fields of {@code object}.
   */
  @Override public void injectMembers(StorageLocation object) {
    // Called from StorageLocation's constructors through the application graph. These fields must
    // stay non-private for this assignment.
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
  }

}
