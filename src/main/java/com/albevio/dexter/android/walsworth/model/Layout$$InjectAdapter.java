/*
 * Lets Dagger's Linker build and fill a Layout. attach asks the linker for bindings of the three
 * injected services and for Entity's members binding, and getDependencies reports all four as
 * member-injection dependencies. get calls Layout's no-arg constructor and then injectMembers,
 * which sets the three fields and hands the object to the Entity binding for its inherited fields.
 * attach must run before get or injectMembers, since every binding field is null until then.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Layout$$InjectAdapter extends Binding<Layout> implements MembersInjector<Layout>, Provider<Layout> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<SignalFactory> _signalFactory;
  private Binding<Entity> supertype;

  public Layout$$InjectAdapter() {
    // The first key provides a Layout, the second injects members into an existing one; false
    // marks the binding as not a singleton.
    super("com.albevio.dexter.android.walsworth.model.Layout", "members/com.albevio.dexter.android.walsworth.model.Layout",
      false, Layout.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser", Layout.class,
        getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.model.factory.EntityFactory", Layout.class,
        getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", Layout.class,
        getClass().getClassLoader());
    // The members key of Entity is used because only Entity's field injection is needed on the
    // same object, not a new Entity instance.
    supertype = (Binding<Entity>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.model.Entity", Layout.class,
        getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Layout get() {
    Layout result = new Layout();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Layout object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._signalFactory = _signalFactory.get();
    // Inherited fields are filled by the supertype binding, after Layout's own three.
    supertype.injectMembers(object);
  }

}
