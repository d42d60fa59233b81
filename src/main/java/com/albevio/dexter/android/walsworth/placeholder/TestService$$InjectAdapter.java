package com.albevio.dexter.android.walsworth.placeholder;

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
public final class TestService$$InjectAdapter extends Binding<TestService>
                                            implements MembersInjector<TestService>, Provider<TestService> {

  /** The binding to inject the preferences service. */
  private Binding<PreferencesService> _preferencesService;

  /**
   * Creates a new bindings for the members request.
   */
  public TestService$$InjectAdapter() {
    // A non-singleton binding, so each get() creates a new service.
    super("com.albevio.dexter.android.walsworth.placeholder.TestService", "members/com.albevio.dexter.android.walsworth.placeholder.TestService", false, TestService.class);
  }

  /**
   * Attaches the binding.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key is the class name of PreferencesService and must match the provided binding.
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding(PreferencesService.class.getName(), TestService.class,
      getClass().getClassLoader());
  }

  /**
   * Returns the set of dependencies
   */
   @Override
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
       injectMembersBindings.add(_preferencesService);
   }

  /**
   * Returns a new instance.
   */
  @Override
  public TestService get() {
    // The constructor already injects itself through the application graph, so the field is set
    // twice.
    TestService result = new TestService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the object.
   */
  @Override
  public void injectMembers(TestService object) {
    // Requires attach() to have run, otherwise the binding is null.
    object._preferencesService = _preferencesService.get();
  }
}
