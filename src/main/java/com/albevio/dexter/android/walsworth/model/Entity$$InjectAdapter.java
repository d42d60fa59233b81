/*
 * Creates Entity instances for the Dagger object graph and fills their four injected fields.
 * attach asks the linker for one binding per dependency, getDependencies reports those bindings,
 * and get or injectMembers copies each binding's value into the entity's package-visible fields.
 * attach has to run before get or injectMembers, because the four binding fields stay null until
 * it does.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for {@code members/com.albevio.dexter.android.walsworth.model.Entity}.
 */
public final class Entity$$InjectAdapter extends Binding<Entity> implements MembersInjector<Entity>, Provider<Entity> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<OperationFactory> _operationFactory;
  private Binding<EntityFactory> _entityFactory;

  public Entity$$InjectAdapter() {
    // The first key is the provide key and the second is the members-injection key. The false
    // argument marks the binding as not singleton, so each get() builds a new Entity.
    super("com.albevio.dexter.android.walsworth.model.Entity<T>", "members/com.albevio.dexter.android.walsworth.model.Entity", false, Entity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request is made on behalf of Entity.class and uses this adapter's class loader to
    // resolve the dependency by its type name.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", Entity.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", Entity.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.OperationFactory", Entity.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.model.factory.EntityFactory", Entity.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four dependencies go into injectMembersBindings and none into getBindings, because they
    // are assigned to fields after construction rather than passed to a constructor.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_entityFactory);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Entity get() {
    // The no-argument constructor marks the entity as already persisted. postConstruct is not
    // called here.
    Entity result = new Entity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Entity object) {
    // These field writes work because the adapter is in the same package as Entity's
    // package-private @Inject fields.
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._operationFactory = _operationFactory.get();
    object._entityFactory = _entityFactory.get();
  }
}
