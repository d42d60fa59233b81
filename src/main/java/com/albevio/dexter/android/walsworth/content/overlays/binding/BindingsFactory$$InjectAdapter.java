/*
 * Dagger binding for BindingsFactory, registered under the class name and its members key, that
 * builds each instance with the no-argument constructor and is flagged as a singleton binding.
 */
package com.albevio.dexter.android.walsworth.content.overlays.binding;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BindingsFactory$$InjectAdapter extends Binding<BindingsFactory> implements Provider<BindingsFactory> {

  public BindingsFactory$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.content.overlays.binding.BindingsFactory", "members/com.albevio.dexter.android.walsworth.content.overlays.binding.BindingsFactory", true, BindingsFactory.class);
  }

  @Override
  public BindingsFactory get() {
    BindingsFactory result = new BindingsFactory();
    return result;
  }

}
