package com.albevio.dexter.android.walsworth.placeholder;

import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadManager;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a member injection for 
 * members on the fields, methods, or constructor of 
 * an injectable type.
 */
public final class TestDpsDownloadTaskFragment$$InjectAdapter extends Binding<TestDpsDownloadTaskFragment>
                                                              implements MembersInjector<TestDpsDownloadTaskFragment>, Provider<TestDpsDownloadTaskFragment> {

  /** The binding for a provider of the thread utilities. */
  private Binding<ThreadUtils> _threadUtils;
  
  /** The binding for a DPS download manager. */
  private Binding<DpsDownloadManager> _downloadManager;

  /**
   * Creates a new bindings for the members request.
   */
  public TestDpsDownloadTaskFragment$$InjectAdapter() {
    // The arguments are the provide key, the members key, a non-singleton flag and the owning
    // class. Because the flag is false, every get() builds a new fragment.
    super("com.albevio.dexter.android.walsworth.placeholder.TestDpsDownloadTaskFragment", "members/com.albevio.dexter.android.walsworth.placeholder.TestDpsDownloadTaskFragment", false, TestDpsDownloadTaskFragment.class);
  }

  /**
   * Attaches the binding.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names and must match the bound types exactly.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", TestDpsDownloadTaskFragment.class, getClass().getClassLoader());
    _downloadManager = (Binding<DpsDownloadManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadManager", TestDpsDownloadTaskFragment.class, getClass().getClassLoader());
  }

  /**
   * Returns the set of dependencies
   */
   @Override
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
       // Both go into the members set because only fields are injected, not constructor arguments.
       injectMembersBindings.add(_threadUtils);
       injectMembersBindings.add(_downloadManager);
   }

  /**
   * Returns a new instance.
   */
  @Override
  public TestDpsDownloadTaskFragment get() {
    TestDpsDownloadTaskFragment result = new TestDpsDownloadTaskFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the object.
   */
  @Override
  public void injectMembers(TestDpsDownloadTaskFragment object) {
    // attach() must have run first, or these bindings are null and this throws.
    object._threadUtils = _threadUtils.get();
    object._downloadManager = _downloadManager.get();
  }
}
