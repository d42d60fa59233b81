/*
 * Supplies Article instances and member injection to the Dagger object graph. attach() must run
 * first, because it resolves the two bindings that get() and injectMembers() dereference. get()
 * builds an Article through its no-arg constructor and then fills its members. injectMembers()
 * sets _entityParser and then hands the object to the DynamicContent members binding, which fills
 * the inherited fields.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Article$$InjectAdapter extends Binding<Article> implements MembersInjector<Article>, Provider<Article> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<DynamicContent> supertype;

  public Article$$InjectAdapter() {
    // The arguments are the provide key, the members key, singleton = false (so every get()
    // returns a new Article), and the class that requires this binding.
    super("com.albevio.dexter.android.walsworth.model.Article", "members/com.albevio.dexter.android.walsworth.model.Article", false, Article.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser", Article.class, getClass().getClassLoader());
    // The "members/" key requests only member injection for the DynamicContent part of Article,
    // not a way to construct a DynamicContent.
    supertype = (Binding<DynamicContent>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.model.DynamicContent", Article.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(supertype);
  }

  @Override public Article get() {
    Article result = new Article();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(Article object) {
    object._entityParser = _entityParser.get();
    // Runs after _entityParser is set, so the Article's own field is filled before the inherited
    // ones.
    supertype.injectMembers(object);
  }
}
