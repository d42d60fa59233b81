/*
 * Dagger provider that creates LayoutCardTemplate instances through the package-private no-arg
 * constructor. That constructor marks each instance as already persisted. No members are injected
 * here; the class's only injected field is static and is set separately.
 */
package com.albevio.dexter.android.walsworth.model.joins;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link com.albevio.dexter.android.walsworth.model.joins.LayoutCardTemplate}.
 *
 * @suppress
 */
public final class LayoutCardTemplate$$InjectAdapter extends Binding<LayoutCardTemplate>
    implements Provider<LayoutCardTemplate> {

  public LayoutCardTemplate$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.model.joins.LayoutCardTemplate", "members/com.albevio.dexter.android.walsworth.model.joins.LayoutCardTemplate", false, LayoutCardTemplate.class);
  }

  /**
   * Creates a new instance without injecting its members.
   */
  @Override
  public LayoutCardTemplate get() {
    LayoutCardTemplate result = new LayoutCardTemplate();
    return result;
  }

}
