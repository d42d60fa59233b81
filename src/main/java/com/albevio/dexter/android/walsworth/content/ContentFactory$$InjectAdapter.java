package com.albevio.dexter.android.walsworth.content;

import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ContentFactory}
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements MembersInjector<ContentFactory>, Provider<ContentFactory> {
  private Binding<RendererFactory> _rendererFactory;
  private Binding<SignalFactory> _signalFactory;

  public ContentFactory$$InjectAdapter() {
    // The keys must match ContentFactory's fully qualified name. The flag true marks the binding
    // as a singleton, which matches the class annotation.
    super("com.albevio.dexter.android.walsworth.content.ContentFactory", "members/com.albevio.dexter.android.walsworth.content.ContentFactory", true, ContentFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Dependencies are looked up by string key, so moving or renaming RendererFactory or
    // SignalFactory needs these keys changed too.
    _rendererFactory = (Binding<RendererFactory>)linker.requestBinding("com.albevio.dexter.android.walsworth.content.RendererFactory", ContentFactory.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", ContentFactory.class, getClass().getClassLoader());
  }

  /**
   * Emits the dependencies of this binding to {@code getBindings} and
   * {@code injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are field-injected, so they count as members-injection dependencies; getBindings gets
    // nothing.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_signalFactory);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * recursively injecting all of its superclasses.
   */
  @Override
  public void injectMembers(com.albevio.dexter.android.walsworth.content.ContentFactory object) {
    object._rendererFactory = _rendererFactory.get();
    object._signalFactory = _signalFactory.get();
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for {@code Provider<ContentFactory>}.
   */
  @Override
  public ContentFactory get() {
    // The fields are still null while the constructor runs and are only set by injectMembers, so
    // the constructor must not use them.
    ContentFactory result = new ContentFactory();
    injectMembers(result);
    return result;
  }
}
