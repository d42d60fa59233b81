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
public final class DynamicContentPurgeOperation$$InjectAdapter extends Binding<DynamicContentPurgeOperation> implements MembersInjector<DynamicContentPurgeOperation> {
  private Binding<FileUtils> _fileUtils;
  private Binding<AbstractPurgeOperation> supertype;

  public DynamicContentPurgeOperation$$InjectAdapter() {
    // With no provide key, this binding injects into an existing instance only. The class is built
    // through its one-argument constructor instead.
    super(null, "members/com.albevio.dexter.android.walsworth.operation.purge.DynamicContentPurgeOperation", false, DynamicContentPurgeOperation.class);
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
    // The keys are strings holding full class names. Moving or renaming FileUtils or
    // AbstractPurgeOperation is not caught by the compiler, only when linking.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.FileUtils", DynamicContentPurgeOperation.class, getClass().getClassLoader());
    supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.purge.AbstractPurgeOperation", DynamicContentPurgeOperation.class, getClass().getClassLoader(), false, true);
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
  public void injectMembers(DynamicContentPurgeOperation object) {
    // A missing injection leaves _fileUtils null. doWork's catch then turns the first delete
    // attempt into a DOWNLOAD_INITIATED reset instead of a crash.
    object._fileUtils = _fileUtils.get();
    supertype.injectMembers(object);
  }
}
