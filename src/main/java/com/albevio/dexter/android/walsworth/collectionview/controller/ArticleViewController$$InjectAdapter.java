/*
 * Performs Dagger 1 member injection for ArticleViewController. attach asks the Linker for one
 * binding per injected field, plus a members-only binding for AbstractEntityViewController.
 * getDependencies reports all ten bindings to the graph. injectMembers then copies a value from
 * each binding into the matching package-private field and hands the same object to the superclass
 * binding. attach has to run before injectMembers, because every binding field stays null until
 * the Linker fills it.
 */
package com.albevio.dexter.android.walsworth.collectionview.controller;

import com.albevio.dexter.android.walsworth.analytics.CollectionEvents;
import com.albevio.dexter.android.walsworth.content.MemoryManager;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.placeholder.peekaboo.PeekabooManager;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Acts both as a Binding keyed by the members key and as the MembersInjector for
 * ArticleViewController. It only fills fields and never constructs the controller.
 */
public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController>
implements MembersInjector<ArticleViewController> {
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<PurgeManager> _purgeManager;
  private Binding<PeekabooManager> _peekabooManager;
  private Binding<OperationFactory> _operationFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  /**
   * Binding for the superclass's own injected fields. The subclass adapter delegates to it so
   * those fields are filled too.
   */
  private Binding<AbstractEntityViewController> supertype;

  public ArticleViewController$$InjectAdapter() {
    // The provide key is null and only a "members/" key is given, so this binding can inject an
    // existing ArticleViewController but cannot create one. The false argument marks it as not a
    // singleton.
    super(null, "members/com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewController", false, ArticleViewController.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name of the field. ArticleViewController.class is
    // passed as the requester for the Linker's bookkeeping, and this adapter's class loader is
    // used to resolve the type.
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.controller.ViewControllerFactory", ArticleViewController.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.content.MemoryManager", ArticleViewController.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.purge.PurgeManager", ArticleViewController.class, getClass().getClassLoader());
    _peekabooManager = (Binding<PeekabooManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.placeholder.peekaboo.PeekabooManager", ArticleViewController.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.OperationFactory", ArticleViewController.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.NetworkUtils", ArticleViewController.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.albevio.dexter.android.walsworth.entitlement.EntitlementService", ArticleViewController.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.albevio.dexter.android.walsworth.analytics.CollectionEvents", ArticleViewController.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.SharedResourceUtils", ArticleViewController.class, getClass().getClassLoader());
    // The "members/" key requests field injection of the superclass rather than a provider for it.
    // The two extra flags differ from the plain requests above.
    supertype = (Binding<AbstractEntityViewController>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.collectionview.controller.AbstractEntityViewController", ArticleViewController.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into getBindings, since this adapter
    // only injects fields and has no constructor dependencies.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_peekabooManager);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticleViewController object) {
    object._controllerFactory = _controllerFactory.get();
    object._memoryManager = _memoryManager.get();
    object._purgeManager = _purgeManager.get();
    object._peekabooManager = _peekabooManager.get();
    object._operationFactory = _operationFactory.get();
    object._networkUtils = _networkUtils.get();
    object._entitlementService = _entitlementService.get();
    object._collectionEvents = _collectionEvents.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    // Subclass fields are assigned first, then the superclass binding fills the inherited fields
    // on the same object.
    supertype.injectMembers(object);
  }

}
