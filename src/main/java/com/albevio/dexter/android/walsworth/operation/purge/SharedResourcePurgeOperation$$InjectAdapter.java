package com.albevio.dexter.android.walsworth.operation.purge;

import com.albevio.dexter.android.walsworth.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} implementation which will be used by Dagger to inject the members
 * of the class this Binding Adaptor is for.
 * 
 * @see Binding
 */
public final class SharedResourcePurgeOperation$$InjectAdapter extends Binding<SharedResourcePurgeOperation> implements MembersInjector<SharedResourcePurgeOperation> {
  private Binding<FileUtils> _fileUtils;
  private Binding<AbstractPurgeOperation> supertype;

  public SharedResourcePurgeOperation$$InjectAdapter() {
    // A null provide key limits this binding to member injection into an instance created with its
    // SharedResource argument.
    super(null, "members/com.albevio.dexter.android.walsworth.operation.purge.SharedResourcePurgeOperation", false, SharedResourcePurgeOperation.class);
  }

  /**
   * Request the bindings of the injected fields and of the supertype's members, using the full class path.
   * The bindings are stored in the fields of the current BindingAdapter instance for later use.
   * 
   * @see Binding
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Both keys are class names given as strings. A rename or move of FileUtils or
    // AbstractPurgeOperation fails only at link time.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.FileUtils", SharedResourcePurgeOperation.class, getClass().getClassLoader());
    supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.purge.AbstractPurgeOperation", SharedResourcePurgeOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the dependencies of this type to the 'injectMembersBindings' set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * Supply the field.
   *
   * @see MembersInjector
   */
  @Override
  public void injectMembers(SharedResourcePurgeOperation object) {
    // Without this, _fileUtils is null. The first existing directory then makes doWork throw into
    // its catch, which resets the state to DOWNLOAD_INITIATED.
    object._fileUtils = _fileUtils.get();
    supertype.injectMembers(object);
  }
}
