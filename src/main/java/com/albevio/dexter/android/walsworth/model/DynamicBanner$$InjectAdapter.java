/*
 * Creates and wires DynamicBanner objects for the injection graph. attach() resolves the parser
 * binding and the members binding of the DynamicContent parent. get() builds an instance with the
 * package-private constructor and then runs injectMembers(). That method sets the parser field and
 * passes the same object to the parent binding, so inherited fields are injected too. attach must
 * run before get or injectMembers.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.albevio.dexter.android.walsworth.model.DynamicBanner}.
 */
public final class DynamicBanner$$InjectAdapter extends Binding<DynamicBanner>
        implements MembersInjector<DynamicBanner>, Provider<DynamicBanner> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<DynamicContent> supertype;

  public DynamicBanner$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.model.DynamicBanner", "members/com.albevio.dexter.android.walsworth.model.DynamicBanner", false, DynamicBanner.class);
  }

  @Override public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding(
        "com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser", DynamicBanner.class, getClass().getClassLoader());
    supertype = (Binding<DynamicContent>) linker.requestBinding(
        "members/com.albevio.dexter.android.walsworth.model.DynamicContent", DynamicBanner.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Both bindings are reported as member-injection needs, not constructor needs, because they are
   * used only after the object exists.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(supertype);
  }

  @Override public DynamicBanner get() {
    DynamicBanner result = new DynamicBanner();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(DynamicBanner object) {
    object._entityParser = _entityParser.get();
    supertype.injectMembers(object);
  }

}
