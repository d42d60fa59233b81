package com.albevio.dexter.android.walsworth.operation.refresh;

import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding&lt;LayoutRefreshOperation>; used to inject members on instances of LayoutRefreshOperation
 * (and its subclasses) where no constructor injection is desired or performed.
 */
public final class LayoutRefreshOperation$$InjectAdapter extends Binding<LayoutRefreshOperation>
                             implements MembersInjector<LayoutRefreshOperation> {
  /**
   * This field shadows EntityRefreshOperation's field of the same name. This adapter fills only
   * the subclass field.
   */
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntityRefreshOperation> supertype;

  public LayoutRefreshOperation$$InjectAdapter() {
    super(null, "members/com.albevio.dexter.android.walsworth.operation.refresh.LayoutRefreshOperation", false, LayoutRefreshOperation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding(
        "com.albevio.dexter.android.walsworth.model.factory.EntityFactory", LayoutRefreshOperation.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding(
        "com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", LayoutRefreshOperation.class, getClass().getClassLoader());
    // Requested as a members binding, so the inherited fields are injected too. That includes the
    // superclass's own _entityFactory.
    supertype = (Binding<EntityRefreshOperation>)linker.requestBinding(
        "members/com.albevio.dexter.android.walsworth.operation.refresh.EntityRefreshOperation", LayoutRefreshOperation.class,
        getClass().getClassLoader(), false, true);
  }

  /**
   * Returns the binding's dependencies via the injectMembersBindings Set.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any member fields annotated with @Inject on the supplied object
   * according to this binding's dependencies.  This binding must be linked
   * via the {@link Binding#attach(dagger.internal.Linker)} before calling this method.
   */
  @Override public void injectMembers(LayoutRefreshOperation object) {
    // Both the subclass and the superclass _entityFactory fields get an EntityFactory. Code in
    // each class reads its own copy.
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    supertype.injectMembers(object);
  }

}
