/*
 * Lets Dagger build a PinManager. attach asks the Linker for one binding per PinManager
 * constructor argument, eleven in all, and keeps each in a field. getDependencies reports those
 * same bindings so the graph can be checked, for example for cycles. get then takes one instance
 * from each binding and passes them to the PinManager constructor. attach must run before
 * getDependencies or get, because every field stays null until it does.
 */
package com.albevio.dexter.android.walsworth.collectionview.pinning;

import com.albevio.dexter.android.walsworth.analytics.CollectionEvents;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.ActivityLifecycleService;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.ExceptionUtils;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link PinManager}.
 */
public final class PinManager$$InjectAdapter extends Binding<PinManager> implements Provider<PinManager> {

	/**
	 * Each field holds the binding for one PinManager constructor argument, and all of them are
	 * null until attach assigns them.
	 */
	private Binding<OperationFactory> operationFactory;
	private Binding<BackgroundExecutor> executor;
	private Binding<SignalFactory> signalFactory;
	private Binding<NetworkUtils> networkUtils;
	private Binding<ActivityLifecycleService> activityLifecycleService;
	private Binding<DatabaseUtils> databaseUtils;
	private Binding<PreferencesService> preferenceService;
	private Binding<CollectionEvents> collectionEvents;
	private Binding<ExceptionUtils> exceptionUtils;
	private Binding<PinUtils> pinUtils;
	private Binding<ThreadUtils> threadUtils;

	public PinManager$$InjectAdapter() {
		super("com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager",
				"members/com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager",
				true, PinManager.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		// Each request is keyed by the dependency's fully qualified class name. PinManager.class
		// is passed as the class that requires it, and this adapter's class loader is used to
		// resolve it.
		operationFactory = (Binding<OperationFactory>) linker.requestBinding(
						"com.albevio.dexter.android.walsworth.operation.OperationFactory", PinManager.class,
						getClass().getClassLoader());
		
		executor = (Binding<BackgroundExecutor>) linker.requestBinding(
				"com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", PinManager.class,
				getClass().getClassLoader());
		
		signalFactory = (Binding<SignalFactory>) linker.requestBinding(
				"com.albevio.dexter.android.walsworth.signal.SignalFactory", PinManager.class,
				getClass().getClassLoader());
		
		networkUtils = (Binding<NetworkUtils>) linker.requestBinding(
				"com.albevio.dexter.android.walsworth.utils.NetworkUtils", PinManager.class,
				getClass().getClassLoader());
		
		activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding(
				"com.albevio.dexter.android.walsworth.utils.ActivityLifecycleService", PinManager.class,
				getClass().getClassLoader());

		databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding(
				"com.albevio.dexter.android.walsworth.utils.DatabaseUtils", PinManager.class,
				getClass().getClassLoader());

		preferenceService = (Binding<PreferencesService>) linker.requestBinding(
				"com.albevio.dexter.android.walsworth.utils.PreferencesService", PinManager.class,
				getClass().getClassLoader());

		collectionEvents = (Binding<CollectionEvents>) linker.requestBinding(
				"com.albevio.dexter.android.walsworth.analytics.CollectionEvents", PinManager.class,
				getClass().getClassLoader());

		exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding(
				"com.albevio.dexter.android.walsworth.utils.ExceptionUtils", PinManager.class,
				getClass().getClassLoader());

		pinUtils = (Binding<PinUtils>) linker.requestBinding(
				"com.albevio.dexter.android.walsworth.collectionview.pinning.PinUtils", PinManager.class,
				getClass().getClassLoader());

		threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
				"com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", PinManager.class,
				getClass().getClassLoader());
	}

	/**
	 * Used internally obtain dependency information, such as for cyclical
	 * graph detection.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every binding goes into getBindings because each one is a constructor argument.
		// injectMembersBindings is left untouched since no fields or methods are injected.
		getBindings.add(operationFactory);
		getBindings.add(executor);
		getBindings.add(signalFactory);
		getBindings.add(networkUtils);
		getBindings.add(activityLifecycleService);
		getBindings.add(databaseUtils);
		getBindings.add(preferenceService);
		getBindings.add(collectionEvents);
		getBindings.add(exceptionUtils);
		getBindings.add(pinUtils);
		getBindings.add(threadUtils);
	}

	/**
	 * Returns the fully injected instance.
	 */
	@Override
	public PinManager get() {
		// Each call asks every binding for its instance and builds a new PinManager. The arguments
		// are in the same order as the PinManager constructor's parameters.
		PinManager result = new PinManager(
				operationFactory.get(), 
				executor.get(), 
				signalFactory.get(), 
				networkUtils.get(), 
				activityLifecycleService.get(),
				databaseUtils.get(),
				preferenceService.get(),
				collectionEvents.get(),
				exceptionUtils.get(),
				pinUtils.get(),
				threadUtils.get());
		return result;
	}

}
