package com.albevio.dexter.android.walsworth.glide;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<DpsContentElementFetcher>} implementation which injects the
 * {@code @Inject}-annotated fields of DpsContentElementFetcher instances.
 */
public final class DpsContentElementFetcher$$InjectAdapter extends Binding<DpsContentElementFetcher> implements MembersInjector<DpsContentElementFetcher> {
  private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;

  public DpsContentElementFetcher$$InjectAdapter() {
    // A null provide key means this binding only injects members. Fetchers are created with new,
    // and the fetcher's constructor calls inject itself.
    super(null, "members/com.albevio.dexter.android.walsworth.glide.DpsContentElementFetcher", false, DpsContentElementFetcher.class);
  }

  /**
   * {@inheritDoc}
   *
   *
   * Requests the bindings for the injected fields using
   * {@link dagger.internal.Linker#requestBinding Linker.requestBinding}.
   *
   * @param linker used to create and link bindings
   */
  @Override
  public void attach(Linker linker) {
    _safeKeyGenerator = (Binding<DpsSafeKeyGenerator>) linker.requestBinding("com.albevio.dexter.android.walsworth.glide.DpsSafeKeyGenerator", DpsContentElementFetcher.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   *
   *
   * Adds the dependent bindings of the concrete binding to the given
   * set. Requires that previous {@linkplain #attach attachment} has
   * requested necessary dependencies.
   *
   * @param getBindings set to add get-bindings to
   * @param injectMembersBindings set to add injectMembers-bindings to
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_safeKeyGenerator);
  }

  /**
   * {@inheritDoc}
   *
   *
   * Uses {@linkplain #attach previously attached linkages}.
   *
   * @param object the object whose injection points to satisfy.
   */
  @Override
  public void injectMembers(DpsContentElementFetcher object) {
    // Must happen before loadData, which uses the generator on every call.
    object._safeKeyGenerator = _safeKeyGenerator.get();
  }

}
