/*
 * Supplies the model cache to a Dagger graph. Attach resolves the ObjectGraph binding and the
 * members binding of the ORMLite reference cache, and get builds the cache with its no-argument
 * constructor before calling injectMembers. The cache's put later uses the injected graph to
 * inject persisted models, so the graph must be set before the cache receives Persistent objects.
 */
package com.albevio.dexter.android.walsworth.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for {@link ModelObjectCache}.
 */
public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache>
    implements Provider<ModelObjectCache>, MembersInjector<ModelObjectCache> {
  private Binding<ObjectGraph> applicationGraph;
  private Binding<ReferenceObjectCache> supertype;

  public ModelObjectCache$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.persistence.ModelObjectCache",
        "members/com.albevio.dexter.android.walsworth.persistence.ModelObjectCache",
        true, ModelObjectCache.class);
  }

  @Override public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class, getClass().getClassLoader());
    supertype = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache",
    		ModelObjectCache.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor takes no parameters, so both bindings are member-injection dependencies and
    // the get-bindings set stays empty.
    injectMembersBindings.add(applicationGraph);
    injectMembersBindings.add(supertype);
  }

  @Override public ModelObjectCache get() {
	  ModelObjectCache result = new ModelObjectCache();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ModelObjectCache object) {
	  // The graph field is filled before the supertype injection runs.
	  object.applicationGraph = applicationGraph.get();
    supertype.injectMembers(object);
  }

}
