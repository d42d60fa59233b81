/*
 * Supplies dependency injection for ManifestJsonParseOperation: it fills the operation's six
 * injected fields and then injects the members of its Operation superclass. The linker must call
 * attach first, because it resolves every Binding field that getDependencies and injectMembers
 * then read. Until attach runs, those fields are null.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} implementation which
 * delegates {@code injectMembers} calls to the members' injector.
 */
public final class
ManifestJsonParseOperation$$InjectAdapter
	extends Binding<ManifestJsonParseOperation>
	implements MembersInjector<ManifestJsonParseOperation>
{
    private Binding<SettingsService> _settingsService;
    private Binding<EntityFactory> _entityFactory;
    private Binding<PurgeManager> _purgeManager;
    private Binding<SharedResourceUtils> _sharedResourceUtils;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<EntitlementHelper> _entitlementHelper;
    private Binding<Operation> supertype;

    public
	ManifestJsonParseOperation$$InjectAdapter()
    {
		// There is no provide key, only a members key, so this binding never constructs the
		// operation. It only injects fields into an instance that was built elsewhere through its
		// five-argument constructor. The false argument marks the binding as not a singleton.
		super(null, "members/com.albevio.dexter.android.walsworth.operation.download.ManifestJsonParseOperation", false,
			ManifestJsonParseOperation.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void
	attach(Linker linker)
    {
		// Each dependency is looked up by its fully qualified type name as the key.
		// ManifestJsonParseOperation is passed as the class that requires it, and the adapter's
		// own class loader is used to resolve it.
		_settingsService = (Binding<SettingsService>) linker.requestBinding(
			"com.albevio.dexter.android.walsworth.configuration.SettingsService", ManifestJsonParseOperation.class, getClass().getClassLoader());

		_entityFactory = (Binding<EntityFactory>) linker.requestBinding(
			"com.albevio.dexter.android.walsworth.model.factory.EntityFactory", ManifestJsonParseOperation.class, getClass().getClassLoader());

		_purgeManager = (Binding<PurgeManager>) linker.requestBinding(
			"com.albevio.dexter.android.walsworth.operation.purge.PurgeManager", ManifestJsonParseOperation.class, getClass().getClassLoader());

		_sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding(
			"com.albevio.dexter.android.walsworth.utils.SharedResourceUtils", ManifestJsonParseOperation.class, getClass().getClassLoader());

		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding(
			"com.albevio.dexter.android.walsworth.utils.NetworkUtils", ManifestJsonParseOperation.class, getClass().getClassLoader());

		_entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding(
			"com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper", ManifestJsonParseOperation.class, getClass().getClassLoader());

		// The superclass is requested by its members key rather than a provide key. The false and
		// true flags let it link even when Operation declares no injected members of its own.
		supertype = (Binding<Operation>) linker.requestBinding(
			"members/com.albevio.dexter.android.walsworth.operation.Operation", ManifestJsonParseOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void
	getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
		// Every dependency goes into the members-injection set and none into the get set. All of
		// them are consumed through field injection in injectMembers, not through a constructor.
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_entityFactory);
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(_sharedResourceUtils);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_entitlementHelper);
		injectMembersBindings.add(supertype);
    }

    @Override
    public void
	injectMembers(ManifestJsonParseOperation object)
    {
		// Each get() resolves the dependency at the moment of injection. The target fields have
		// package access, which lets this adapter, in the same package, assign them directly.
		object._settingsService = _settingsService.get();
		object._entityFactory = _entityFactory.get();
		object._purgeManager = _purgeManager.get();
		object._sharedResourceUtils = _sharedResourceUtils.get();
		object._networkUtils = _networkUtils.get();
		object._entitlementHelper = _entitlementHelper.get();
		// The superclass's members are injected after this class's own fields, so any fields
		// Operation declares are filled as well.
		supertype.injectMembers(object);
    }
}
