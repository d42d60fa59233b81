package com.albevio.dexter.android.walsworth.placeholder;

import com.albevio.dexter.android.walsworth.content.MemoryManager;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;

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
public final class TestSettingsFragment$$InjectAdapter extends Binding<TestSettingsFragment>
                                                       implements MembersInjector<TestSettingsFragment>, Provider<TestSettingsFragment> {

  /** Private preferences service binding. */
  private Binding<PreferencesService> _preferencesService;
  
  /** Private memory manager binding. */
  private Binding<MemoryManager> _memoryManager;

  /**
   * Creates a new bindings for the members request.
   */
  public TestSettingsFragment$$InjectAdapter() {
    // A non-singleton binding, so every get() returns a new fragment instance.
    super("com.albevio.dexter.android.walsworth.placeholder.TestSettingsFragment", "members/com.albevio.dexter.android.walsworth.placeholder.TestSettingsFragment", false, TestSettingsFragment.class);
  }

  /**
   * Attaches the binding.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys come from class names, so they follow the classes if the classes are renamed.
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding(PreferencesService.class.getName(),
        TestSettingsFragment.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding(MemoryManager.class.getName(), TestSettingsFragment.class,
            getClass().getClassLoader());
  }

  /**
   * Returns the set of dependencies
   */
   @Override
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
       // Both go in the members set, since the fragment is built with its no-argument constructor
       // and fields are filled afterwards.
       injectMembersBindings.add(_preferencesService);
       injectMembersBindings.add(_memoryManager);
   }

  /**
   * Returns a new instance.
   */
  @Override
  public TestSettingsFragment get() {
    // Fields are null until injectMembers below runs.
    TestSettingsFragment result = new TestSettingsFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the object.
   */
  @Override
  public void injectMembers(TestSettingsFragment object) {
    object._preferencesService = _preferencesService.get();
    // attach() must have run first, or these bindings are null and this throws.
    object._memoryManager = _memoryManager.get();
  }
}
