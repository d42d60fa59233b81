/*
 * Dagger wiring that fills the three injected fields of a DynamicContentSharedResource that
 * already exists. attach() must run first: it resolves a binding for each field type through the
 * Linker. getDependencies() then reports those bindings as member dependencies, and
 * injectMembers() copies each binding's current value into the matching field. The target's
 * postConstruct() reads two of these fields, so injection has to happen before it.
 */
package com.albevio.dexter.android.walsworth.model.joins;

import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of {@link com.albevio.dexter.android.walsworth.model.joins.DynamicContentSharedResource}. Dagger
 * creates this class for internal use.
 *
 * @suppress
 */
public final class DynamicContentSharedResource$$InjectAdapter extends Binding<DynamicContentSharedResource>
    implements MembersInjector<DynamicContentSharedResource> {
  /**
   * Each field stays null until attach() runs, so calling injectMembers() before attach() would
   * throw NullPointerException.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  public DynamicContentSharedResource$$InjectAdapter() {
    // The provide key is null, so this binding is registered only under the "members/" key. It can
    // inject fields into an object made elsewhere but cannot create instances itself.
    super(null, "members/com.albevio.dexter.android.walsworth.model.joins.DynamicContentSharedResource", false, DynamicContentSharedResource.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Bindings are requested by fully qualified type name. DynamicContentSharedResource is passed
    // as the class that needs them, and this adapter's class loader is used to resolve them.
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", DynamicContentSharedResource.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", DynamicContentSharedResource.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.SharedResourceUtils", DynamicContentSharedResource.class, getClass().getClassLoader());
  }

  /**
   * Used internally get dependencies according to the object graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members set rather than the constructor set, because they are filled
    // as fields after construction.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_sharedResourceUtils);
  }

  /**
   * Used internally to inject dependencies into members fields accordingly.
   */
  @Override public void injectMembers(DynamicContentSharedResource object) {
    // The fields are package-private on the target, which is why an adapter in the same package
    // can assign them directly.
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
  }

}
