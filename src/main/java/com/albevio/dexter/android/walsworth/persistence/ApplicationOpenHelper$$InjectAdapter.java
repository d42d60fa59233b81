/*
 * Builds and wires the database helper for a Dagger object graph. The linker calls attach first,
 * which resolves the Context, UpgradeHelper and supertype-members bindings into the fields. Then
 * get passes the Context to the constructor and hands the new instance to injectMembers, which
 * fills the upgrade helper field and lets the supertype binding inject inherited members. Nothing
 * works before attach, since every binding field is null until then.
 */
package com.albevio.dexter.android.walsworth.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for {@link ApplicationOpenHelper}.
 */
public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper>
    implements Provider<ApplicationOpenHelper>, MembersInjector<ApplicationOpenHelper> {
  private Binding<Context> contextBinding;
  private Binding<UpgradeHelper> upgradeHelperBinding;
  private Binding<OrmLiteSqliteOpenHelper> supertype;

  /**
   * The true flag marks the binding as a singleton, so the graph caches one instance, and the
   * helper's constructor throws if a second one is ever built.
   */
  public ApplicationOpenHelper$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.persistence.ApplicationOpenHelper",
        "members/com.albevio.dexter.android.walsworth.persistence.ApplicationOpenHelper",
        true, com.albevio.dexter.android.walsworth.persistence.ApplicationOpenHelper.class);
  }

  @Override public void attach(Linker linker) {
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", com.albevio.dexter.android.walsworth.persistence.ApplicationOpenHelper.class, getClass().getClassLoader());
    upgradeHelperBinding = (Binding<UpgradeHelper>) linker.requestBinding("com.albevio.dexter.android.walsworth.persistence.UpgradeHelper", ApplicationOpenHelper.class, getClass().getClassLoader());
    supertype = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding(
        "members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", com.albevio.dexter.android.walsworth.persistence.ApplicationOpenHelper.class,
        getClass().getClassLoader(), false, true);
  }

  /**
   * The Context is listed as a constructor dependency and the other two as member-injection
   * dependencies, matching how get and injectMembers use them.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(contextBinding);
    injectMembersBindings.add(upgradeHelperBinding);
    injectMembersBindings.add(supertype);
  }

  @Override public ApplicationOpenHelper get() {
    com.albevio.dexter.android.walsworth.persistence.ApplicationOpenHelper result = new com.albevio.dexter.android.walsworth.persistence.ApplicationOpenHelper(contextBinding.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ApplicationOpenHelper object) {
	  object._upgradeHelper = upgradeHelperBinding.get();
    supertype.injectMembers(object);
  }

}
