/*
 * Lets the injection framework build DirectEntitlementParser. attach asks the linker for the
 * members binding of BaseXmlParser, and get creates a parser with its no-argument constructor and
 * then injects those superclass members into it. The binding is registered as a singleton, which
 * matches the class annotation, and attach must have run before get or injectMembers is called.
 */
package com.albevio.dexter.android.walsworth.entitlement;

import com.albevio.dexter.android.walsworth.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {
  private Binding<BaseXmlParser> supertype;

  public DirectEntitlementParser$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.entitlement.DirectEntitlementParser", "members/com.albevio.dexter.android.walsworth.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
  }

  @Override
  public void attach(Linker linker) {
    // The two trailing flags let the superclass binding have no injectable members and mark it as
    // a library binding.
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.utils.BaseXmlParser", DirectEntitlementParser.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public DirectEntitlementParser get() {
    DirectEntitlementParser result = new DirectEntitlementParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DirectEntitlementParser object) {
    supertype.injectMembers(object);
  }

}
