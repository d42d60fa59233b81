/*
 * Dagger members-injection binding that fills the two @Inject fields of FileListDownloadOperation
 * and then hands the same object to the members binding of Operation. attach must run before
 * injectMembers, because the three binding fields stay null until the linker resolves them.
 * getDependencies reports those bindings so the linker can check them.
 */
package com.albevio.dexter.android.walsworth.operation;

import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of @Injected fields and methods.
 */
public final class FileListDownloadOperation$$InjectAdapter extends Binding<FileListDownloadOperation> implements MembersInjector<FileListDownloadOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<FileUtils> _fileUtils;
  private Binding<Operation> supertype;

  public FileListDownloadOperation$$InjectAdapter() {
    // Passes null as the provide key because this binding only injects members; it is registered
    // under the members/ key and is not shared as a singleton.
    super(null, "members/com.albevio.dexter.android.walsworth.operation.FileListDownloadOperation", NOT_SINGLETON, FileListDownloadOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>)linker.requestBinding("com.albevio.dexter.android.walsworth.operation.purge.PurgeManager", FileListDownloadOperation.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.FileUtils", FileListDownloadOperation.class, getClass().getClassLoader());
    // Asks for the superclass members binding without requiring it to have injections, so
    // Operation need not declare any.
    supertype = (Binding<Operation>)linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.Operation", FileListDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FileListDownloadOperation object) {
    object._purgeManager = _purgeManager.get();
    object._fileUtils = _fileUtils.get();
    // Superclass members are injected after this class's own two fields.
    supertype.injectMembers(object);
  }

}
