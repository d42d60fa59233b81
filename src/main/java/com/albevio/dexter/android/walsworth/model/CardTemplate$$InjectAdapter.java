/*
 * Adapter that lets Dagger build and inject CardTemplate instances. attach() must run before get()
 * or injectMembers(), because it resolves the bindings those methods read. get() creates an
 * instance with the no-argument constructor and then injects it. injectMembers() sets the parser
 * field and hands the inherited Entity members to the Entity binding.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injector for the CardTemplate model
 */
public final class CardTemplate$$InjectAdapter extends Binding<CardTemplate> implements MembersInjector<CardTemplate>, Provider<CardTemplate> {
	  private Binding<EntityDeliveryServiceParser> _entityParser;
	  private Binding<Entity> supertype;

	  public CardTemplate$$InjectAdapter() {
	    // The first key provides CardTemplate itself and the second injects its members. false
	    // means a new instance is created on every get().
	    super("com.albevio.dexter.android.walsworth.model.CardTemplate", "members/com.albevio.dexter.android.walsworth.model.CardTemplate", false, CardTemplate.class);
	  }

	  @SuppressWarnings("unchecked")
	  @Override public void attach(Linker linker) {
	    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser", CardTemplate.class, getClass().getClassLoader());
	    supertype = (Binding<Entity>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.model.Entity", CardTemplate.class, getClass().getClassLoader(), false, true);
	  }

	  /**
	   * Both bindings are only needed for member injection, so neither is added to the get() set.
	   */
	  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
	    injectMembersBindings.add(_entityParser);
	    injectMembersBindings.add(supertype);
	  }

	  @Override public CardTemplate get() {
	    CardTemplate result = new CardTemplate();
	    injectMembers(result);
	    return result;
	  }

	  @Override public void injectMembers(CardTemplate object) {
	    object._entityParser = _entityParser.get();
	    // Delegating to the Entity members binding fills the fields declared on the superclass.
	    supertype.injectMembers(object);
	  }
	}
