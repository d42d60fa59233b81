/*
 * Lets the injection framework create Entitlement objects: the binding is not a singleton and
 * injects no instance members, so each get returns a new object from the package-private
 * constructor.
 */
package com.albevio.dexter.android.walsworth.entitlement;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class Entitlement$$InjectAdapter extends Binding<Entitlement> implements Provider<Entitlement> {

  public Entitlement$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.entitlement.Entitlement", "members/com.albevio.dexter.android.walsworth.entitlement.Entitlement", false, Entitlement.class);
  }



  @Override
  public Entitlement get() {
    Entitlement result = new Entitlement();

    return result;
  }

}
