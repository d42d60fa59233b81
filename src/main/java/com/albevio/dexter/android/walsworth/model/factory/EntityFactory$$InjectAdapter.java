/*
 * Lets the dependency-injection graph build and fill EntityFactory instances. attach has to run
 * first, because it resolves the four member bindings by type name through the linker.
 * getDependencies then reports those bindings as members-injection dependencies. get builds a
 * factory with the no-argument constructor and passes it to injectMembers, which copies each
 * binding's current value into the factory's package-visible fields.
 */
package com.albevio.dexter.android.walsworth.model.factory;

import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link EntityFactory}'s members.
 */
public final class EntityFactory$$InjectAdapter extends Binding<EntityFactory>
        implements MembersInjector<EntityFactory>, Provider<EntityFactory>
{
	/**
	 * Resolved bindings for the four injected fields. They stay null until attach runs, so
	 * injectMembers or get called before attach would dereference null.
	 */
	private Binding<ObjectGraph> _applicationGraph;
	private Binding<OperationFactory> _operationFactory;
	private Binding<SettingsService> _settingsService;
	private Binding<HttpUtils> _httpUtils;

	public EntityFactory$$InjectAdapter()
	{
		// Registers both the provide key and the members key for EntityFactory, and the true flag
		// marks this binding as a singleton, in line with the class's Singleton annotation.
		super("com.albevio.dexter.android.walsworth.model.factory.EntityFactory", "members/com.albevio.dexter.android.walsworth.model.factory.EntityFactory", true, EntityFactory.class);
	}

	/**
	 * Requests the bindings for the injected members from the linker.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		// Each key is the fully qualified type name, resolved with this adapter's class loader,
		// with EntityFactory recorded as the requiring class.
		_applicationGraph = (Binding<ObjectGraph>)linker.requestBinding("dagger.ObjectGraph", EntityFactory.class, getClass().getClassLoader());
		_operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.albevio.dexter.android.walsworth.operation.OperationFactory", EntityFactory.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>)linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.SettingsService", EntityFactory.class, getClass().getClassLoader());
		_httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.HttpUtils", EntityFactory.class, getClass().getClassLoader());
	}

	/**
	 * Adds the member bindings to the dependency set.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// All four go into the members-injection set rather than the get set because they fill
		// fields, not constructor arguments.
		injectMembersBindings.add(_applicationGraph);
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_httpUtils);
	}

	/**
	 * Returns a new, fully injected instance.
	 */
	@Override
	public EntityFactory get()
	{
		EntityFactory result = new EntityFactory();
		injectMembers(result);
		return result;
	}

	/**
	 * Injects the annotated fields of the given instance.
	 */
	@Override
	public void injectMembers(EntityFactory object)
	{
		object._applicationGraph = _applicationGraph.get();
		object._operationFactory = _operationFactory.get();
		object._settingsService = _settingsService.get();
		object._httpUtils = _httpUtils.get();
	}

}
