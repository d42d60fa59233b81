/*
 * Fills the two @Inject fields of DynamicContentUpdateAndDownloadOperationList through Dagger 1.
 * attach requests bindings for ArticleViewUtils and OperationFactory and for the OperationList
 * members binding. getDependencies lists them as members-injection dependencies. injectMembers
 * assigns both fields and then runs the parent-class injector, and attach has to come first.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewUtils;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding} that injects the {@code @Inject}-annotated fields of
 * {@code DynamicContentUpdateAndDownloadOperationList}.
 */
public final class DynamicContentUpdateAndDownloadOperationList$$InjectAdapter extends Binding<DynamicContentUpdateAndDownloadOperationList> implements MembersInjector<DynamicContentUpdateAndDownloadOperationList> {
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationList> supertype;

  public DynamicContentUpdateAndDownloadOperationList$$InjectAdapter() {
    // The null provide key means this binding injects fields only and never creates the list.
    super(null, "members/com.albevio.dexter.android.walsworth.operation.download.DynamicContentUpdateAndDownloadOperationList", false, DynamicContentUpdateAndDownloadOperationList.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewUtils", DynamicContentUpdateAndDownloadOperationList.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.OperationFactory", DynamicContentUpdateAndDownloadOperationList.class, getClass().getClassLoader());
    // Members binding of OperationList, so the parent's own injected fields are filled too.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.OperationList", DynamicContentUpdateAndDownloadOperationList.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the bindings for the injectable members used by
   * {@code DynamicContentUpdateAndDownloadOperationList} to the given set.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed under members injection because they feed fields, not a constructor.
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DynamicContentUpdateAndDownloadOperationList object) {
    // Both fields must be set before getItems is used, since the update check reads
    // _articleViewUtils and both submit methods read _operationFactory.
    object._articleViewUtils = _articleViewUtils.get();
    object._operationFactory = _operationFactory.get();
    // Parent-class fields are injected after this class's two fields.
    supertype.injectMembers(object);
  }
}
