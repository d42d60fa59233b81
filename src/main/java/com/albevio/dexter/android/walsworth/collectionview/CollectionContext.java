/*
 * Builds and holds the helpers one collection fragment needs for one displayed collection. The
 * constructor asks a ViewControllerFactory for the binding service, scroll position manager,
 * download manager and metering dwell manager, wires them to each other and to this context, and
 * registers the download manager with the application-wide one. Callers then reach everything
 * through getters. getOverlay lazily caches video overlay view models under a lock, and onDestroy
 * undoes the registration and tears down the download and scroll managers.
 */
package com.albevio.dexter.android.walsworth.collectionview;

import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.articlemodel.VideoOverlay;
import com.albevio.dexter.android.walsworth.collectionview.controller.BackStackManager;
import com.albevio.dexter.android.walsworth.collectionview.controller.CollectionScrollPositionManager;
import com.albevio.dexter.android.walsworth.collectionview.controller.HudViewController;
import com.albevio.dexter.android.walsworth.collectionview.controller.NavigationController;
import com.albevio.dexter.android.walsworth.collectionview.controller.ViewControllerFactory;
import com.albevio.dexter.android.walsworth.collectionview.model.AbstractContentViewModel;
import com.albevio.dexter.android.walsworth.collectionview.model.VideoOverlayViewModel;
import com.albevio.dexter.android.walsworth.collectionview.paywall.MeteringDwellManager;
import com.albevio.dexter.android.walsworth.content.overlays.binding.OverlayBindingActionService;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.Publication;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.operation.download.ApplicationDownloadManager;
import com.albevio.dexter.android.walsworth.operation.download.CollectionDownloadManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Maintains the state and context needed by a collection fragment for coordinating events
 * (e.g. overlay file downloads, navigation and scroll position).
 *
 */
public class CollectionContext {
    private final CollectionActivity _activity;
    private final CollectionFragment _fragment;

    private final HudViewController _hudViewController;

    private final CollectionElement _collectionElement;
    /**
     * Cast once at construction from the collection element's content, so that content must be a
     * Collection or the constructor throws ClassCastException.
     */
    private final Collection _displayedCollection;
    private final CollectionElement _drawerCollectionElement;
    private final UnversionedReference<Publication> _publication;

    private final OverlayBindingActionService _bindingService;
    private final CollectionScrollPositionManager _scrollPositionManager;
    private final CollectionDownloadManager _collectionDownloadManager;
    private final ApplicationDownloadManager _applicationDownloadManager;
    private final BackStackManager _backStackManager;
    private final NavigationController _navController;
    private final MeteringDwellManager _meteringDwellManager;

    /**
     * Cache of view models per overlay, guarded by synchronizing on the map itself. Only video
     * overlays are ever stored, and nothing in this class removes entries.
     */
    private final Map<Overlay, AbstractContentViewModel<?>> _currentOverlays = new HashMap<Overlay, AbstractContentViewModel<?>>();

    private Dimension _targetDimension = null;

    public CollectionContext(CollectionActivity activity, HudViewController hudViewController,
                             CollectionElement collectionElement, UnversionedReference<Publication> publication,
                             CollectionElement drawerCollectionElement, CollectionFragment fragment,
                             ApplicationDownloadManager applicationDownloadManager,
                             ViewControllerFactory controllerFactory, boolean isDirectlyOpenTo
                             ) {

        this._activity = activity;
        this._hudViewController = hudViewController;
        this._collectionElement = collectionElement;
        this._displayedCollection = (Collection) collectionElement.getContentElement();
        this._publication = publication;
        this._drawerCollectionElement = drawerCollectionElement;
        this._fragment = fragment;

        _bindingService = controllerFactory.createOverlayBindingActionService(_fragment);
        // The scroll manager is created before the download manager because the download manager
        // is built around it, and the metering dwell manager takes it later too.
        this._scrollPositionManager = controllerFactory.createCollectionScrollPositionManager(
                this._collectionElement,
                (Collection) this._collectionElement.getContentElement(),
                CollectionScrollPositionManager.ScrollPositionManagerMode.COLLECTION_FRAGMENT,
                isDirectlyOpenTo);

        this._collectionDownloadManager = controllerFactory.createCollectionDownloadManager(
                (Collection) collectionElement.getContentElement(), _scrollPositionManager);

        this._applicationDownloadManager = applicationDownloadManager;
        // Registers this fragment's download manager with the shared application manager, where it
        // stays until onDestroy removes it.
        this._applicationDownloadManager.addFragmentDownloadManager(_collectionDownloadManager);


        this._backStackManager = new BackStackManager();
        this._navController = new NavigationController(_backStackManager);

        // postConstruct hands this context to the binding service and navigation controller before
        // _meteringDwellManager is assigned, so during these calls getMeteringDwellManager still
        // returns null.
        _bindingService.postConstruct(this);
        _navController.postConstruct(this);

        this._meteringDwellManager = controllerFactory.createMeteringDwellManager(this, _scrollPositionManager);
    }

    public CollectionActivity getActivity() {
        return _activity;
    }

    public CollectionFragment getFragment() {
        return _fragment;
    }

    public OverlayBindingActionService getOverlayBindingActionService() {
        return _bindingService;
    }

    public CollectionDownloadManager getCollectionDownloadManager() {
        return _collectionDownloadManager;
    }

    public NavigationController getNavigationController() {
        return _navController;
    }

	/**
	 * @return the meteringDwellManager
	 */
	public MeteringDwellManager getMeteringDwellManager() {
		return _meteringDwellManager;
	}

    public CollectionScrollPositionManager getScrollPositionManager() {
        return _scrollPositionManager;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    /**
     * Re-reads and casts the element's content on each call, unlike getDisplayedCollection, which
     * returns the value cast in the constructor.
     */
    public Collection getCollection() {
        return (Collection) _collectionElement.getContentElement();
    }

    public Collection getDisplayedCollection() {
        return _displayedCollection;
    }

    public UnversionedReference<Publication> getPublication() {
        return _publication;
    }

    public CollectionElement getDrawerCollectionElement() {
        return _drawerCollectionElement;
    }

    /**
     * Casts the drawer element's content, so that content must be a Collection or this throws
     * ClassCastException.
     */
    public Collection getDrawerCollection() {
        return (Collection) _drawerCollectionElement.getContentElement();
    }

    public HudViewController getHudViewController() {
        return _hudViewController;
    }

    /**
     * Delegates to the scroll manager, so the answer follows the current scroll position rather
     * than anything stored here.
     */
    public CollectionElement getCollectionElementInFocus() {
        return _scrollPositionManager.getScrollPosition().getFocusElement();
    }

    public void setTargetDimension(Dimension dim) {
        _targetDimension = dim;
    }

    /**
     * Returns the cached view model for an overlay, creating one on the first request for a
     * VideoOverlay from the given dynamic content and the passed context's collection element.
     * Later calls for an equal overlay return that same instance even if a different
     * dynamicContentContext is passed. Any other overlay type yields null and is not cached. The
     * lookup and insert both run inside the lock, so two threads cannot create two models for one
     * overlay.
     */
    public AbstractContentViewModel<?> getOverlay(CollectionContext collectionContext, DynamicContentContext dynamicContentContext, Overlay overlay) {
        AbstractContentViewModel<?> viewModel;
        synchronized (_currentOverlays) {
            viewModel = _currentOverlays.get(overlay);
            if (viewModel == null) {
                if (overlay instanceof VideoOverlay) {
                    viewModel = new VideoOverlayViewModel((VideoOverlay) overlay, dynamicContentContext.getDynamicContent(), collectionContext.getCollectionElement());
                    _currentOverlays.put(overlay, viewModel);
                } else {
                    // Only video overlays get a cached view model
                    return null;
                }
            }
        }
        return viewModel;
    }

    /**
     * Purges the download manager before unregistering it from the application manager, reversing
     * the registration done in the constructor, then shuts down the scroll position manager.
     */
    public void onDestroy() {
        _collectionDownloadManager.purgeAndDestroy();
        _applicationDownloadManager.removeFragmentDownloadManager(_collectionDownloadManager);
        _scrollPositionManager.onDestroy();
    }

    /**
     * Compares by reference, so this is true only when the drawer element and the displayed
     * element are the same object, not merely equal ones.
     */
    public boolean isTopLevelElement() {
        return _drawerCollectionElement == _collectionElement;
    }
}
