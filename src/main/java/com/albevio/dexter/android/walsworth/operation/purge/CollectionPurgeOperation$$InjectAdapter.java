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
public final class CollectionPurgeOperation$$InjectAdapter extends Binding<CollectionPurgeOperation> implements MembersInjector<CollectionPurgeOperation> {
  private Binding<FileUtils> _fileUtils;
  private Binding<AbstractPurgeOperation> supertype;

  public CollectionPurgeOperation$$InjectAdapter() {
    // The null provide key means this binding only fills fields of an existing instance. It does
    // not construct one, since the constructor needs a collection argument.
    super(null, "members/com.albevio.dexter.android.walsworth.operation.purge.CollectionPurgeOperation", false, CollectionPurgeOperation.class);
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
    // These keys are plain class-name strings. Renaming or moving FileUtils or
    // AbstractPurgeOperation breaks linking at runtime, not at compile time.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.FileUtils", CollectionPurgeOperation.class, getClass().getClassLoader());
    supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.purge.AbstractPurgeOperation", CollectionPurgeOperation.class, getClass().getClassLoader(), false, true);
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
  public void injectMembers(CollectionPurgeOperation object) {
    // If this is skipped, _fileUtils stays null. doWork then fails at the first existing
    // directory, and its catch resets the state to DOWNLOAD_INITIATED.
    object._fileUtils = _fileUtils.get();
    supertype.injectMembers(object);
  }
}
