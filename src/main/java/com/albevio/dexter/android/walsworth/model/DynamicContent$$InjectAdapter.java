package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.albevio.dexter.android.walsworth.model.DynamicContent<T>} to support field and method injections.
 */
public final class DynamicContent$$InjectAdapter extends Binding<DynamicContent> implements MembersInjector<DynamicContent>, Provider<DynamicContent> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<ContentElement> supertype;

  public DynamicContent$$InjectAdapter() {
    // The third argument false means this binding is not a singleton; each get() builds a new
    // instance.
    super("com.albevio.dexter.android.walsworth.model.DynamicContent<T>", "members/com.albevio.dexter.android.walsworth.model.DynamicContent", false, DynamicContent.class);
  }

  /**
   * Used internally to link bindings/providers together at run time.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", DynamicContent.class, getClass().getClassLoader());
    // Members binding for ContentElement, so inherited @Inject fields are filled as well.
    supertype = (Binding<ContentElement>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.model.ContentElement", DynamicContent.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override
  public DynamicContent get() {
    // Uses the no-operand constructor, so descriptor fields and localStorageId stay unset.
    // postConstruct is not called here.
    DynamicContent result = new DynamicContent();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the provided
   * instance, then the members of its supertype.
   */
  @Override
  public void injectMembers(DynamicContent object) {
    // Own field first, then the supertype's fields.
    object._signalFactory = _signalFactory.get();
    supertype.injectMembers(object);
  }

}
