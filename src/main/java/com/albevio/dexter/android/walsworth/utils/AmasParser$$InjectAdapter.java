/*
 * Dagger binding that provides AmasParser by running its empty constructor and then assigning the
 * JSON factory and entity factory fields. attach must be called first to fetch both bindings from
 * the linker. getDependencies reports them as members-injection dependencies. get constructs the
 * parser and then calls injectMembers, which stores one instance from each binding.
 */
package com.albevio.dexter.android.walsworth.utils;

import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AmasParser$$InjectAdapter extends Binding<AmasParser> implements MembersInjector<AmasParser>, Provider<AmasParser> {
  private Binding<JsonFactory> _jsonFactory;
  private Binding<EntityFactory> _entityFactory;

  public AmasParser$$InjectAdapter() {
    // The true flag makes the binding singleton, in line with @Singleton on AmasParser.
    super("com.albevio.dexter.android.walsworth.utils.AmasParser", "members/com.albevio.dexter.android.walsworth.utils.AmasParser", true, AmasParser.class);
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
   _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", AmasParser.class, getClass().getClassLoader());
   _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.model.factory.EntityFactory", AmasParser.class, getClass().getClassLoader());
  }
  
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_jsonFactory);
    injectMembersBindings.add(_entityFactory);
  }
  
  @Override
  public AmasParser get() {
    AmasParser result = new AmasParser();
    injectMembers(result);
    return result;
  }
  
  @Override
  public void injectMembers(AmasParser object) {
    object._jsonFactory = _jsonFactory.get();
    object._entityFactory = _entityFactory.get();
  }

}
