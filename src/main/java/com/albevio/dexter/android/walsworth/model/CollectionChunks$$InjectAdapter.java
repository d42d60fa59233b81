/*
 * Fills the eight injected instance fields of a CollectionChunks through Dagger's runtime binding
 * protocol. The Linker first calls attach, which looks up one binding per dependency by its fully
 * qualified type key. getDependencies then reports those bindings so the graph can link and check
 * them. injectMembers reads each binding and assigns the result to the matching package-private
 * field. The static SignalFactory is handled by the companion static-injection class, and that
 * must run before any CollectionChunks is constructed, because its field initializers call the
 * factory.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.operation.helpers.CollectionDependencyHelper;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;
import com.albevio.dexter.android.walsworth.utils.ExceptionUtils;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects the instance members of CollectionChunks. Static
 * injection is done in CollectionChunks$$StaticInjection.
 */
public final class CollectionChunks$$InjectAdapter extends Binding<CollectionChunks> implements MembersInjector<CollectionChunks> {

	private Binding<EntityFactory> _entityFactory;

	private Binding<HttpUtils> _httpUtils;

	private Binding<SettingsService> _settingsService;

	private Binding<EntityDeliveryServiceParser> _entityParser;

	private Binding<DatabaseUtils> _databaseUtils;

	private Binding<ExceptionUtils> _exceptionUtils;

	private Binding<CollectionDependencyHelper> _helper;

	private Binding<EntitlementHelper> _entitlementHelper;

	public CollectionChunks$$InjectAdapter() {
		// The provide key is null and only a "members/" key is given, so this binding can inject
		// an existing CollectionChunks but cannot construct one; false marks it as not a
		// singleton, and the class is passed as the requiring object.
		super(null, "members/com.albevio.dexter.android.walsworth.model.CollectionChunks", false, CollectionChunks.class);
	}

	@Override
	public void attach(Linker linker) {

		// Each request names CollectionChunks.class as the type that needs the binding, so a
		// missing binding can be reported against it, and uses this adapter's class loader to
		// resolve the key.
		_entityFactory = (Binding<EntityFactory>) linker.requestBinding(

				"com.albevio.dexter.android.walsworth.model.factory.EntityFactory",

				CollectionChunks.class, getClass().getClassLoader());

		_httpUtils = (Binding<HttpUtils>) linker.requestBinding(

				"com.albevio.dexter.android.walsworth.utils.HttpUtils",

				CollectionChunks.class, getClass().getClassLoader());

		_settingsService = (Binding<SettingsService>) linker.requestBinding(

				"com.albevio.dexter.android.walsworth.configuration.SettingsService",

				CollectionChunks.class, getClass().getClassLoader());

		_entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding(

				"com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser",

				CollectionChunks.class, getClass().getClassLoader());

		_databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding(

				"com.albevio.dexter.android.walsworth.utils.DatabaseUtils",

				CollectionChunks.class, getClass().getClassLoader());

		_exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding(

				"com.albevio.dexter.android.walsworth.utils.ExceptionUtils",

				CollectionChunks.class, getClass().getClassLoader());

		_helper = (Binding<CollectionDependencyHelper>) linker.requestBinding(

				"com.albevio.dexter.android.walsworth.operation.helpers.CollectionDependencyHelper",

				CollectionChunks.class, getClass().getClassLoader());

		_entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding(

				"com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper",

				CollectionChunks.class, getClass().getClassLoader());

	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {

		// The bindings go into the members-injection set and not the get set, because they are
		// used to fill fields of an existing object and this binding provides no instance of its
		// own.
		injectMembersBindings.add(_entityFactory);

		injectMembersBindings.add(_httpUtils);

		injectMembersBindings.add(_settingsService);

		injectMembersBindings.add(_entityParser);

		injectMembersBindings.add(_databaseUtils);

		injectMembersBindings.add(_exceptionUtils);

		injectMembersBindings.add(_helper);

		injectMembersBindings.add(_entitlementHelper);

	}

	@Override
	public void injectMembers(CollectionChunks object) {

		// attach must have run first; until then every binding field here is null and the get()
		// calls throw NullPointerException.
		object._entityFactory = _entityFactory.get();

		object._httpUtils = _httpUtils.get();

		object._settingsService = _settingsService.get();

		object._entityParser = _entityParser.get();

		object._databaseUtils = _databaseUtils.get();

		object._exceptionUtils = _exceptionUtils.get();

		object._helper = _helper.get();

		object._entitlementHelper = _entitlementHelper.get();

	}

}
