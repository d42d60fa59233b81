/*
 * Fills the three @Inject fields of DynamicContentDownloadAndParseOperationBucket through Dagger
 * 1's Binding and MembersInjector contracts. attach resolves one binding for each field plus the
 * members binding of OperationBucket. getDependencies reports those bindings to the graph.
 * injectMembers copies each binding's value into the object, then hands the object to the
 * parent-class injector. attach must run before injectMembers, since until then every binding
 * field is null.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.operation.OperationBucket;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding} that injects the {@code @Inject}-annotated fields of
 * {@code DynamicContentDownloadAndParseOperationBucket}.
 */
public final class DynamicContentDownloadAndParseOperationBucket$$InjectAdapter extends Binding<DynamicContentDownloadAndParseOperationBucket> implements MembersInjector<DynamicContentDownloadAndParseOperationBucket> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<PurgeManager> _purgeManager;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  /**
   * Members binding of the parent class, so fields declared on OperationBucket are injected as
   * well.
   */
  private Binding<OperationBucket> supertype;

  public DynamicContentDownloadAndParseOperationBucket$$InjectAdapter() {
    // The null provide key means this binding only injects members and never constructs instances,
    // and the false argument marks it as not a singleton.
    super(null, "members/com.albevio.dexter.android.walsworth.operation.download.DynamicContentDownloadAndParseOperationBucket", false, DynamicContentDownloadAndParseOperationBucket.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Plain class-name keys ask the linker for bindings that provide instances of each type.
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.OperationFactory", DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.purge.PurgeManager", DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.SharedResourceUtils", DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader());
    // The "members/" prefix asks for the parent's field injector rather than for an instance
    // provider.
    supertype = (Binding<OperationBucket>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.OperationBucket", DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the bindings for the injectable members used by
   * {@code DynamicContentDownloadAndParseOperationBucket} to the given set.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members-injection set because they feed fields, not a constructor.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DynamicContentDownloadAndParseOperationBucket object) {
    object._operationFactory = _operationFactory.get();
    object._purgeManager = _purgeManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    // Subclass fields are set first, then the parent-class fields.
    supertype.injectMembers(object);
  }
}
