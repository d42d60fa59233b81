/*
 * Sets up Dagger member injection for DynamicContentUpdateOperationList. attach asks the Linker
 * for the ArticleViewUtils binding and for the members binding of OperationList. getDependencies
 * reports both as member-injection dependencies. injectMembers then fills the field and hands the
 * object to the superclass injector. Both bindings are null until attach has run, so injectMembers
 * depends on it.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewUtils;
import com.albevio.dexter.android.walsworth.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DynamicContentUpdateOperationList$$InjectAdapter
        extends Binding<DynamicContentUpdateOperationList> implements MembersInjector<DynamicContentUpdateOperationList> {
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<OperationList> supertype;

  public DynamicContentUpdateOperationList$$InjectAdapter() {
    // A null provide key with a "members/" key means this binding only injects fields into
    // existing instances and never constructs them; false marks it as not a singleton.
    super(null, "members/com.albevio.dexter.android.walsworth.operation.download.DynamicContentUpdateOperationList", false, DynamicContentUpdateOperationList.class);
  }

  @Override
  public void attach(Linker linker) {
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewUtils", DynamicContentUpdateOperationList.class, getClass().getClassLoader());
    // The "members/" key asks for OperationList's field injector rather than a provider; the false
    // and true flags mean OperationList need not have injectable members of its own.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.OperationList", DynamicContentUpdateOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DynamicContentUpdateOperationList object) {
    // The subclass field is set first, and then the superclass's own injected fields are filled
    // in.
    object._articleViewUtils = _articleViewUtils.get();
    supertype.injectMembers(object);
  }

}
