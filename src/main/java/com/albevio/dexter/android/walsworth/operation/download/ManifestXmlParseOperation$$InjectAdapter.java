package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} implementation which satisfies dependencies
 * of objects of type {@code com.albevio.dexter.android.walsworth.operation.download.ManifestXmlParseOperation}
 */
public final class ManifestXmlParseOperation$$InjectAdapter extends Binding<ManifestXmlParseOperation>
    implements MembersInjector<ManifestXmlParseOperation> {

  /**
   * Bindings for the injected PurgeManager and for the Operation superclass members. They are
   * resolved in attach.
   */
  private Binding<PurgeManager> _purgeManager;
  private Binding<Operation> supertype;

  public ManifestXmlParseOperation$$InjectAdapter() {
    // The provide key is null, so this binding only injects into instances built with the explicit
    // constructor.
    super(null, "members/com.albevio.dexter.android.walsworth.operation.download.ManifestXmlParseOperation", false, ManifestXmlParseOperation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.purge.PurgeManager", ManifestXmlParseOperation.class, getClass().getClassLoader());
    // Requests the Operation members binding so that superclass @Inject fields are filled too.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.Operation", ManifestXmlParseOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to get dependencies at run time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are members-injection dependencies. The constructor arguments are passed in directly.
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying their dependencies.
   */
  @Override
  public void injectMembers(ManifestXmlParseOperation object) {
    object._purgeManager = _purgeManager.get();
    // Superclass members are injected after _purgeManager.
    supertype.injectMembers(object);
  }

}
