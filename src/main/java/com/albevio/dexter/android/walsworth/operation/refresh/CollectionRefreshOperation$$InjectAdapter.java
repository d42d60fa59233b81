package com.albevio.dexter.android.walsworth.operation.refresh;

import com.albevio.dexter.android.walsworth.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding&lt;CollectionRefreshOperation>; used to inject members on instances of CollectionRefreshOperation
 * (and its subclasses) where no constructor injection is desired or performed.
 */
public final class CollectionRefreshOperation$$InjectAdapter extends Binding<CollectionRefreshOperation>
                             implements MembersInjector<CollectionRefreshOperation> {
  private Binding<CollectionDependencyHelper> _helper;
  private Binding<EntityRefreshOperation> supertype;

  public CollectionRefreshOperation$$InjectAdapter() {
    // No provide key is given, so this binding only injects fields into operations built
    // elsewhere. The Collection constructor argument requires that.
    super(null, "members/com.albevio.dexter.android.walsworth.operation.refresh.CollectionRefreshOperation", false, CollectionRefreshOperation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _helper = (Binding<CollectionDependencyHelper>)linker.requestBinding(
        "com.albevio.dexter.android.walsworth.operation.helpers.CollectionDependencyHelper", CollectionRefreshOperation.class, getClass().getClassLoader());
    // The superclass members binding is requested so the inherited @Inject fields of
    // EntityRefreshOperation are filled too.
    supertype = (Binding<EntityRefreshOperation>)linker.requestBinding(
        "members/com.albevio.dexter.android.walsworth.operation.refresh.EntityRefreshOperation", CollectionRefreshOperation.class,
        getClass().getClassLoader(), false, true);
  }

  /**
   * Returns the binding's dependencies via the injectMembersBindings Set.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_helper);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any member fields annotated with @Inject on the supplied object
   * according to this binding's dependencies.  This binding must be linked
   * via the {@link Binding#attach(dagger.internal.Linker)} before calling this method.
   */
  @Override public void injectMembers(CollectionRefreshOperation object) {
    object._helper = _helper.get();
    // Fills this class's field, then passes the same object to the superclass binding for the
    // inherited fields.
    supertype.injectMembers(object);
  }

}
