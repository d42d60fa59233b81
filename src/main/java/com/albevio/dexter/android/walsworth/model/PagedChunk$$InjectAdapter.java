/*
 * Builds and fills PagedChunk instances for the dependency injector. attach looks up one binding
 * for each of the eight injected instance fields, and getDependencies reports them all as
 * members-injection dependencies. get makes a chunk with the no-argument constructor and then
 * injectMembers copies each binding's value into the matching field. attach must run before get or
 * injectMembers, or every binding field is still null.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;
import com.albevio.dexter.android.walsworth.utils.ExceptionUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing members that were marked
 * with {@link javax.inject.Inject}
 */
public final class PagedChunk$$InjectAdapter extends Binding<PagedChunk> implements MembersInjector<PagedChunk>, Provider<PagedChunk> 
{
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<EntityFactory> _entityFactory;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<EntitlementHelper> _entitlementHelper;

  public PagedChunk$$InjectAdapter() 
  {
    // The arguments are the provide key, the members key, false so that each get() yields a new
    // chunk rather than a shared one, and the class that needs it.
    super("com.albevio.dexter.android.walsworth.model.PagedChunk", "members/com.albevio.dexter.android.walsworth.model.PagedChunk", false, PagedChunk.class);
  }

  @Override 
  public void attach(Linker linker) 
  {
    // Each key is the dependency's fully qualified class name, and PagedChunk.class is passed as
    // the class that requires it. The adapter's own class loader is used to resolve the key.
    _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.ExceptionUtils", PagedChunk.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.model.factory.EntityFactory", PagedChunk.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.SettingsService", PagedChunk.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser", PagedChunk.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", PagedChunk.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DatabaseUtils", PagedChunk.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.albevio.dexter.android.walsworth.entitlement.EntitlementService", PagedChunk.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper", PagedChunk.class, getClass().getClassLoader());
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) 
  {
    // All eight go into injectMembersBindings and none into getBindings, because the no-argument
    // constructor takes no injected parameters.
    injectMembersBindings.add(_exceptionUtils);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_entitlementHelper);
  }

  @Override 
  public PagedChunk get() 
  {
    // The no-argument constructor marks the chunk as already persisted. The field initializer
    // calls the static _signalFactory, so static injection must already have run by this point.
    PagedChunk result = new PagedChunk();
    injectMembers(result);
    return result;
  }

  @Override 
  public void injectMembers(PagedChunk object) 
  {
    // The fields are package-private, so this adapter in the same package assigns them directly.
    // Each value comes from the binding resolved in attach.
    object._exceptionUtils = _exceptionUtils.get();
    object._entityFactory = _entityFactory.get();
    object._settingsService = _settingsService.get();
    object._entityParser = _entityParser.get();
    object._executor = _executor.get();
    object._databaseUtils = _databaseUtils.get();
    object._entitlementService = _entitlementService.get();
    object._entitlementHelper = _entitlementHelper.get();
  }
}
