/*
 * Builds and fills StorageSelectorFragment objects for the Dagger 1 object graph. The linker first
 * calls attach, which looks up a binding for each of the four injected types by its fully
 * qualified name. getDependencies then reports those bindings so the graph can link them. After
 * that, get and injectMembers copy one value from each binding into the fragment's package-private
 * fields.
 */
package com.albevio.dexter.android.walsworth.library.settings;

import com.albevio.dexter.android.walsworth.utils.FileUtils;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.albevio.dexter.android.walsworth.utils.StorageUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class StorageSelectorFragment$$InjectAdapter extends Binding<StorageSelectorFragment> implements MembersInjector<StorageSelectorFragment>, Provider<StorageSelectorFragment> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<PreferencesService> _preferencesService;

  public StorageSelectorFragment$$InjectAdapter() {
    // The first key is for providing instances and the second, prefixed with members/, is for
    // field injection alone; false marks the binding as not a singleton, so each get call builds a
    // new fragment.
    super("com.albevio.dexter.android.walsworth.library.settings.StorageSelectorFragment", "members/com.albevio.dexter.android.walsworth.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each binding field stays null until attach has run, so get and injectMembers must not be
    // called before linking.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class, getClass().getClassLoader());
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.StorageUtils", StorageSelectorFragment.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.FileUtils", StorageSelectorFragment.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.PreferencesService", StorageSelectorFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four bindings go into the members-injection set and none into getBindings, since the
    // fragment is built with its no-argument constructor and takes nothing through it.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public StorageSelectorFragment get() {
    StorageSelectorFragment result = new StorageSelectorFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(StorageSelectorFragment object) {
    object._executor = _executor.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._preferencesService = _preferencesService.get();
  }
}
