/*
 * Dagger binding that builds an ArticleSharedResource and fills its injected members by delegating
 * to the members binding of DynamicContentSharedResource. attach must run first, because it sets
 * supertype, which get and injectMembers both use. getDependencies reports that binding so the
 * linker resolves it.
 */
package com.albevio.dexter.android.walsworth.model.joins;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ArticleSharedResource$$InjectAdapter extends Binding<ArticleSharedResource> implements MembersInjector<ArticleSharedResource>, Provider<ArticleSharedResource> {
  private Binding<DynamicContentSharedResource> supertype;

  public ArticleSharedResource$$InjectAdapter() {
    // The two keys are the provided type and its members-only key; false marks the binding as not
    // a singleton.
    super("com.albevio.dexter.android.walsworth.model.joins.ArticleSharedResource", "members/com.albevio.dexter.android.walsworth.model.joins.ArticleSharedResource", false, ArticleSharedResource.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<DynamicContentSharedResource>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.model.joins.DynamicContentSharedResource", ArticleSharedResource.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public ArticleSharedResource get() {
      // Uses the package-private no-argument constructor, then injects members before returning
      // the object.
      ArticleSharedResource result = new ArticleSharedResource();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ArticleSharedResource object) {
    supertype.injectMembers(object);
  }

}
