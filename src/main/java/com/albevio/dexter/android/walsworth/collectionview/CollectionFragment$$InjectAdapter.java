/*
 * Supplies CollectionFragment instances to a Dagger 1 object graph and fills their injectable
 * fields. The linker first calls attach to look up one binding per dependency, and getDependencies
 * reports those nine bindings as members-injection dependencies. After that, get or injectMembers
 * reads a value from each binding and assigns it to the matching package-visible field of the
 * fragment. attach must have run before get or injectMembers, since both dereference the binding
 * fields it sets.
 */
package com.albevio.dexter.android.walsworth.collectionview;

import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.collectionview.controller.CollectionViewUtils;
import com.albevio.dexter.android.walsworth.collectionview.controller.ViewControllerFactory;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CollectionFragment$$InjectAdapter extends Binding<CollectionFragment>
		implements MembersInjector<CollectionFragment>, Provider<CollectionFragment> {
	/**
	 * One binding per injected fragment field, all null until attach runs.
	 */
	private Binding<ViewControllerFactory> _controllerFactory;
	private Binding<CollectionViewUtils> _collectionViewUtils;
	private Binding<SignalFactory> _signalFactory;
	private Binding<ChromeCustomization> _chromeCustomization;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<BackgroundExecutor> _executor;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<ViewFactory> _viewFactory;
	private Binding<PinManager> _pinManager;

	public CollectionFragment$$InjectAdapter() {
		// Passes the provider key and the members key for CollectionFragment, false so instances
		// are not kept as a singleton, and the fragment class.
		super("com.albevio.dexter.android.walsworth.collectionview.CollectionFragment", "members/com.albevio.dexter.android.walsworth.collectionview.CollectionFragment", false, CollectionFragment.class);
	}

	@Override
	public void attach(Linker linker) {
		// Each dependency is requested by its fully qualified type name as key, naming
		// CollectionFragment as the requester and using this adapter's class loader; the cast to
		// the typed binding is unchecked.
		_controllerFactory = (Binding<ViewControllerFactory>)linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.controller.ViewControllerFactory", CollectionFragment.class, getClass().getClassLoader());
		_collectionViewUtils = (Binding<CollectionViewUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.controller.CollectionViewUtils", CollectionFragment.class, getClass().getClassLoader());
		_signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", CollectionFragment.class, getClass().getClassLoader());
		_chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.albevio.dexter.android.walsworth.chrome.ChromeCustomization", CollectionFragment.class, getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DeviceUtils", CollectionFragment.class, getClass().getClassLoader());
		_executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", CollectionFragment.class, getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", CollectionFragment.class, getClass().getClassLoader());
		_viewFactory = (Binding<ViewFactory>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.factories.ViewFactory", CollectionFragment.class, getClass().getClassLoader());
		_pinManager = (Binding<PinManager>)linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager", CollectionFragment.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All nine go into the members-injection set and none into getBindings, since the fragment
		// is built through its no-argument constructor and takes no constructor arguments.
		injectMembersBindings.add(_controllerFactory);
		injectMembersBindings.add(_collectionViewUtils);
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(_chromeCustomization);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_viewFactory);
		injectMembersBindings.add(_pinManager);
	}

	@Override
	public CollectionFragment get() {
		// Creates the fragment with its no-argument constructor and then fills its fields, so a
		// fragment from get is fully injected; a fragment created any other way needs
		// injectMembers called on it.
		CollectionFragment result = new CollectionFragment();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(CollectionFragment object) {
		// Each get call asks the binding for a value at this moment, so whether fragments share
		// instances depends on how each dependency is bound, not on this adapter.
		object._controllerFactory = _controllerFactory.get();
		object._collectionViewUtils = _collectionViewUtils.get();
		object._signalFactory = _signalFactory.get();
		object._chromeCustomization = _chromeCustomization.get();
		object._deviceUtils = _deviceUtils.get();
		object._executor = _executor.get();
		object._threadUtils = _threadUtils.get();
		object._viewFactory = _viewFactory.get();
		object._pinManager = _pinManager.get();
	}
}
