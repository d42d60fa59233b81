/*
 * Lets Dagger build and fill Collection instances. attach asks the Linker for one binding per
 * injected field of Collection, plus the members binding of ContentElement. getDependencies
 * reports those same bindings, and get or injectMembers copies each binding's value into the
 * matching package-private field of Collection. attach must run before get or injectMembers,
 * because until then every binding field is null.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;
import com.albevio.dexter.android.walsworth.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<Collection>} implementation which satisfies
 * Dagger's infrastructure requirements for injecting Collection members.
 */
public final class Collection$$InjectAdapter extends Binding<Collection>
                                         implements MembersInjector<Collection>, Provider<Collection> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<EntitlementService> _entitlementService;
  /**
   * Members binding of ContentElement, used so the superclass's own injected fields are set as
   * well.
   */
  private Binding<ContentElement> supertype;

  public Collection$$InjectAdapter() {
    // Registers under both the provide key and the members key of Collection, with the singleton
    // flag false, so each get call returns a new instance.
    super("com.albevio.dexter.android.walsworth.model.Collection", "members/com.albevio.dexter.android.walsworth.model.Collection", false, Collection.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is a fully qualified class name, resolved with this adapter's class loader and
    // recorded as required by Collection.
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser", Collection.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.model.factory.EntityFactory", Collection.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.FileUtils", Collection.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DeviceUtils", Collection.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", Collection.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.albevio.dexter.android.walsworth.entitlement.EntitlementService", Collection.class, getClass().getClassLoader());
    // Requested by its members key; the trailing flags do not require injectable members and mark
    // the binding as a library binding.
    supertype = (Binding<ContentElement>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.model.ContentElement", Collection.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go into the members-injection set and none into the get set, because
    // Collection is built with its no-argument constructor and receives everything through fields.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Collection get() {
    // Uses the no-argument constructor, so the descriptor-driven setup of the other constructor
    // does not run for instances made here.
    Collection result = new Collection();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Collection object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._fileUtils = _fileUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._signalFactory = _signalFactory.get();
    object._entitlementService = _entitlementService.get();
    // Superclass members are injected last, after the six Collection fields.
    supertype.injectMembers(object);
  }

}
