/*
 * Fills the dependency fields of an existing CollectionViewController through the injection
 * library's members-injection contract. The linker first calls attach, which requests one binding
 * per dependency, keyed by the dependency type's full class name. getDependencies then reports
 * those same bindings so the graph can link them before use. Finally injectMembers asks each
 * binding for an instance and writes it straight into the controller's matching field. The
 * seventeen Binding fields are the only state and are shared by all three methods, so attach must
 * run before the other two, which would otherwise meet null fields.
 */
package com.albevio.dexter.android.walsworth.collectionview.controller;

import com.albevio.dexter.android.walsworth.auth.AuthenticationModel;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.content.MediaPlaybackManager;
import com.albevio.dexter.android.walsworth.content.MemoryManager;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationManager;
import com.albevio.dexter.android.walsworth.operation.download.ApplicationDownloadManager;
import com.albevio.dexter.android.walsworth.placeholder.peekaboo.PeekabooManager;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;
import com.albevio.dexter.android.walsworth.webview.DpsCordovaWebViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injector for the DPS view controller.
 */
public final class CollectionViewController$$InjectAdapter extends Binding<CollectionViewController> implements MembersInjector<CollectionViewController> {
	/**
	 * Each field holds the binding for exactly one controller dependency; all of them stay null
	 * until attach runs, and neither getDependencies nor injectMembers checks for null.
	 */
	private Binding<BackgroundExecutor> _executor;
	private Binding<EntityFactory> _entityFactory;
	private Binding<ViewFactory> _viewFactory;
	private Binding<ViewControllerFactory> _controllerFactory;
	private Binding<MemoryManager> _memoryManager;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<MediaPlaybackManager> _mediaManager;
	private Binding<PeekabooManager> _peekabooManager;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<EntitlementService> _entitlementService;
	private Binding<CollectionViewUtils> _collectionViewUtils;
	private Binding<ApplicationDownloadManager> _applicationDownloadManager;
	private Binding<AuthenticationModel> _authenticationModel;
	private Binding<DpsCordovaWebViewFactory> _webViewFactory;
	private Binding<PinManager> _pinManager;
	private Binding<OperationManager> _operationManager;
	private Binding<OperationFactory> _operationFactory;

	/**
	 * Takes no arguments, so the library can create the adapter itself and then drive it through
	 * attach, getDependencies and injectMembers in that order.
	 */
	public CollectionViewController$$InjectAdapter() {
		// The null provide key means this binding can never hand out a controller, only inject
		// into one under the "members/" key; false marks it as not a singleton, and the class
		// argument names the requester in the library's error messages.
		super(null, "members/com.albevio.dexter.android.walsworth.collectionview.controller.CollectionViewController", false, CollectionViewController.class);
	}

	/**
	 * The casts are unchecked because requestBinding returns a binding of unknown type; they hold
	 * only while each key string names the same type as its field.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Each key is the dependency's full class name, so renaming or moving one of these classes
		// means updating its string here as well; the controller class is passed as the requester
		// and this adapter's class loader is passed so the named type can be loaded.
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", CollectionViewController.class, getClass()
				.getClassLoader());
		_entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.model.factory.EntityFactory", CollectionViewController.class, getClass().getClassLoader());
		_viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.factories.ViewFactory", CollectionViewController.class, getClass().getClassLoader());
		_controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.controller.ViewControllerFactory", CollectionViewController.class,
				getClass().getClassLoader());
		_memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.content.MemoryManager", CollectionViewController.class, getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", CollectionViewController.class, getClass().getClassLoader());
		_mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.content.MediaPlaybackManager", CollectionViewController.class, getClass()
				.getClassLoader());
		_peekabooManager = (Binding<PeekabooManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.placeholder.peekaboo.PeekabooManager", CollectionViewController.class, getClass()
				.getClassLoader());
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.NetworkUtils", CollectionViewController.class, getClass().getClassLoader());
		_entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.albevio.dexter.android.walsworth.entitlement.EntitlementService", CollectionViewController.class, getClass()
				.getClassLoader());
		_collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.controller.CollectionViewUtils", CollectionViewController.class,
				getClass().getClassLoader());
		_applicationDownloadManager = (Binding<ApplicationDownloadManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.download.ApplicationDownloadManager",
				CollectionViewController.class, getClass().getClassLoader());
		_authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.albevio.dexter.android.walsworth.auth.AuthenticationModel", CollectionViewController.class, getClass()
				.getClassLoader());
		_webViewFactory = (Binding<DpsCordovaWebViewFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.webview.DpsCordovaWebViewFactory", CollectionViewController.class, getClass()
				.getClassLoader());
		_pinManager = (Binding<PinManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager", CollectionViewController.class, getClass().getClassLoader());
		_operationManager = (Binding<OperationManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.OperationManager", CollectionViewController.class, getClass()
				.getClassLoader());
		_operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.operation.OperationFactory", CollectionViewController.class, getClass()
				.getClassLoader());
	}

	/**
	 * Every binding goes into the members-injection set and none into the first set, because this
	 * adapter only fills fields and never constructs a controller; a new dependency must be added
	 * here too, or it is never linked and its get() cannot be relied on.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_entityFactory);
		injectMembersBindings.add(_viewFactory);
		injectMembersBindings.add(_controllerFactory);
		injectMembersBindings.add(_memoryManager);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_mediaManager);
		injectMembersBindings.add(_peekabooManager);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_collectionViewUtils);
		injectMembersBindings.add(_applicationDownloadManager);
		injectMembersBindings.add(_authenticationModel);
		injectMembersBindings.add(_webViewFactory);
		injectMembersBindings.add(_pinManager);
		injectMembersBindings.add(_operationManager);
		injectMembersBindings.add(_operationFactory);
	}

	/**
	 * Writes into the controller's fields directly, so those fields cannot be private and must
	 * keep the exact names used below; each get() asks its binding for an instance, so whether two
	 * controllers share an object depends on how that type is bound.
	 */
	@Override
	public void injectMembers(CollectionViewController object) {
		object._executor = _executor.get();
		object._entityFactory = _entityFactory.get();
		object._viewFactory = _viewFactory.get();
		object._controllerFactory = _controllerFactory.get();
		object._memoryManager = _memoryManager.get();
		object._threadUtils = _threadUtils.get();
		object._mediaManager = _mediaManager.get();
		object._peekabooManager = _peekabooManager.get();
		object._networkUtils = _networkUtils.get();
		object._entitlementService = _entitlementService.get();
		object._collectionViewUtils = _collectionViewUtils.get();
		object._applicationDownloadManager = _applicationDownloadManager.get();
		object._authenticationModel = _authenticationModel.get();
		object._webViewFactory = _webViewFactory.get();
		object._pinManager = _pinManager.get();
		object._operationManager = _operationManager.get();
		// The fields are assigned one at a time with no rollback, so if any get() throws, the
		// controller keeps the fields set before it and the later ones stay unset.
		object._operationFactory = _operationFactory.get();
	}

}
