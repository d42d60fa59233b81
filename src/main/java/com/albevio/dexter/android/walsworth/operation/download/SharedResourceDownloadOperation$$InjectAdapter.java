/*
 * A Dagger members injector for SharedResourceDownloadOperation. It fills the single @Inject
 * PurgeManager field and then delegates to the FileListDownloadOperation members binding for the
 * inherited fields. attach() must resolve both bindings before injectMembers() is called.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.operation.FileListDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SharedResourceDownloadOperation$$InjectAdapter extends Binding<SharedResourceDownloadOperation> implements MembersInjector<SharedResourceDownloadOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<FileListDownloadOperation> supertype;

  public SharedResourceDownloadOperation$$InjectAdapter() {
    super(null, "members/com.albevio.dexter.android.walsworth.operation.download.SharedResourceDownloadOperation", false, SharedResourceDownloadOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.purge.PurgeManager", SharedResourceDownloadOperation.class, getClass().getClassLoader());
    // mustHaveInjections is false and library is true, so linking succeeds even if the superclass
    // declares no injected fields.
    supertype = (Binding<FileListDownloadOperation>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.FileListDownloadOperation", SharedResourceDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are members-injection dependencies. There is no constructor binding.
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SharedResourceDownloadOperation object) {
    // The subclass field is assigned first, and then the inherited fields are injected into the
    // same object.
    object._purgeManager = _purgeManager.get();
    supertype.injectMembers(object);
  }

}
