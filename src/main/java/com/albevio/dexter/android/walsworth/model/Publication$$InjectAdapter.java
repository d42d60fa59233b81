/*
 * Lets Dagger's runtime linker build Publication objects and fill their injected fields. The
 * linker calls attach first, which requests bindings for the parser, the entity factory and the
 * Entity supertype's members. getDependencies then reports all three as members-injection
 * dependencies. get creates a Publication through its package-private no-arg constructor and hands
 * it to injectMembers. That method sets the two fields and then passes the object to the supertype
 * binding, so Entity's own injected fields are filled on the same instance.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding between members and provides key. Implements
 * {@code getDependencies} to inject {@code Publication}'s members.
 */
public final class Publication$$InjectAdapter extends Binding<Publication> implements MembersInjector<Publication>, Provider<Publication> {

  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<Entity> supertype;

  /**
   * The false argument marks the binding as not a singleton, so each get call builds a new
   * Publication.
   */
  public Publication$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.model.Publication",
        "members/com.albevio.dexter.android.walsworth.model.Publication", false,
        Publication.class);
  }

  /**
   * Fetch injectable members and their dependent types.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding(
        "com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser",
        Publication.class,
        getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding(
        "com.albevio.dexter.android.walsworth.model.factory.EntityFactory",
        Publication.class,
        getClass().getClassLoader());
    // The members/ key asks only for Entity's field injection into this object, not for a way to
    // construct an Entity.
    supertype = (Binding<Entity>) linker.requestBinding(
        "members/com.albevio.dexter.android.walsworth.model.Entity",
        Publication.class,
        getClass().getClassLoader(),
        false,
        true);
  }

  /**
   * Collect the injectable fields.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * Creates a new {@code Publication} and initializes its injectable fields.
   */
  @Override
  public Publication get() {
    Publication result = new Publication();
    injectMembers(result);
    return result;
  }

  /**
   * Initializes the injectable fields on {@code object}.
   */
  @Override
  public void injectMembers(Publication object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    // This runs after the subclass fields are assigned, so one call to injectMembers leaves both
    // Publication and Entity fields populated.
    supertype.injectMembers(object);
  }

}
