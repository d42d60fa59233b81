/*
 * Drives one collection's browse page: it builds the browse view hierarchy, keeps the displayed
 * FilteredCollection in step with the collection element's unversioned reference, and turns the
 * collection's card matrix into a card adapter, background and splash and paywall state. The
 * constructor registers signal handlers, requests a reference update, swaps in the current content
 * element and then focuses or unfocuses the page. swapCollection posts the view setup to the UI
 * thread and queues _updateCollectionRunnable. On a background thread, updateCollection refreshes
 * a shell collection or checks for a newer version, swaps again if needed, and finally posts
 * _cardMatrixReadyRunnable to the UI thread, which installs the adapter. The atomic flags
 * _needsCollectionUpdate, _updateRunning and _justRefreshedCollection coordinate these background
 * passes, and updateCollection must run off the main thread while cardMatrixReady and
 * onLayoutManagerLayoutChildrenFinished must run on it.
 */
package com.albevio.dexter.android.walsworth.collectionview.controller;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.analytics.ArticleEvents;
import com.albevio.dexter.android.walsworth.analytics.BannerEvents;
import com.albevio.dexter.android.walsworth.analytics.CollectionEvents;
import com.albevio.dexter.android.walsworth.analytics.SearchEvents;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.auth.AuthenticationModel;
import com.albevio.dexter.android.walsworth.browseview.BrowseViewLayoutManager;
import com.albevio.dexter.android.walsworth.browseview.CardAdapter;
import com.albevio.dexter.android.walsworth.browseview.view.BrowseView;
import com.albevio.dexter.android.walsworth.browseview.view.CardView;
import com.albevio.dexter.android.walsworth.browseview.view.UpdatePill;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.chrome.ChromeStyleDescriptor;
import com.albevio.dexter.android.walsworth.chrome.ChromeViewType;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinView;
import com.albevio.dexter.android.walsworth.collectionview.view.DpsSwipeRefreshView;
import com.albevio.dexter.android.walsworth.collectionview.view.EntityView;
import com.albevio.dexter.android.walsworth.collectionview.view.SplashScreenView;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.glide.DpsGlideUrl;
import com.albevio.dexter.android.walsworth.model.CardMatrix;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.Layout;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationState;
import com.albevio.dexter.android.walsworth.operation.exceptions.ModelObjectException;
import com.albevio.dexter.android.walsworth.operation.exceptions.OperationException;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.operation.update.EntityUpdateCheckOperation;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.PerformanceLogger;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.CalledFromWrongThreadException;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory.ANALYTICS;
import static com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory.BROWSE_VIEW;
import static com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory.IMAGE_SIZE_OPTIMIZATION;
import static com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory.NETWORK;
import static com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory.OPERATIONS;
import static com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory.PERFORMANCE;

/**
 * Relies on inherited state from AbstractEntityViewController, such as _preventContentLoading,
 * _threadUtils, _collectionContext, _updatePill, _isDestroyed, _maxDimension and _viewFactory, and
 * overrides its update-pill, loading, focus-distance and save/restore hooks.
 */
public class BrowseViewController extends AbstractEntityViewController
{
    private final ImageView _backgroundImage;
    private final BrowseView _browseView;
    /**
     * Set only when the browse view's parent is a DpsSwipeRefreshView; otherwise it is null, and
     * the force-refresh runnable checks for that before touching it.
     */
    private final DpsSwipeRefreshView _swipeRefreshView;
    /**
     * Built in the constructor with this controller as a collaborator; the same instance is also
     * read back through _browseView.getLayoutManager() in onFocus and onUnfocus.
     */
    private final BrowseViewLayoutManager _layoutManager;
    private final CollectionElement _collectionElement;
    private final EntityView _containerView;
    private final BackgroundExecutor _executor;

    private final SettingsService _settingsService;
    private final NetworkUtils _networkUtils;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final BannerEvents _bannerEvents;
    private final SearchEvents _searchEvents;
    private final PurgeManager _purgeManager;
    private final AuthenticationModel _authenticationModel;
    private final PinManager _pinManager;
    private final ChromeCustomization _chromeCustomization;

    /**
     * Zero means this page is the focused element; the fragment start/stop handlers act only at
     * zero, and setDistanceFromFocusCollectionElement compares the old value with the new one
     * before overwriting it.
     */
    private int _distanceFromFocusElement;

    private final Signal.Handler<Void> _fragmentStartedHandler;
    private final Signal.Handler<Void> _fragmentStoppedHandler;
    private final Signal.Handler<Void> _deviceFlippedHandler;

    /**
     * Currently displayed collection; it is replaced only in swapCollection, which also keeps this
     * controller registered as its purge blocker.
     */
    private FilteredCollection _collection;
    /**
     * Created lazily on the UI thread the first time a pinnable collection is shown, and reused
     * for later collections.
     */
    private PinView _pinView = null;
    /**
     * Last matrix handed to an adapter; cardMatrixReady compares against it so the same matrix is
     * never set up twice.
     */
    private CardMatrix _cardMatrix = null;
    /**
     * Null until the first finished layout pass (or an empty matrix) creates it; cards are removed
     * as they finish, and an empty list is what hasFinishedDownloading reports as done.
     */
    private List<CardView> _pendingCardViewDownloads = null;
    /**
     * Set when a matrix became ready while content loading was prevented; setPreventContentLoading
     * consumes it once loading is allowed again. Volatile because it is written and read from
     * different threads.
     */
    private volatile boolean _needsToSetMatrix = false;

    /**
     * The four cached values hold the last applied insets, so setMaxDimensions only touches layout
     * params when one of them changes.
     */
    private int _topMargin = 0;
    private int _bottomMargin = 0;
    private int _rightPadding = 0;
    private int _leftPadding = 0;

    /**
     * True while the pull-to-refresh indicator is on screen; needsUpdatePill hides the update pill
     * during that time.
     */
    private boolean _refreshUIShown = false;

    /**
     * Starts true so the first run of _updateCollectionRunnable does work. Every caller sets it
     * before queueing the runnable, and getAndSet(false) lets only one queued run act on each
     * request: if two runs are queued after one set(true), the first clears the flag and the
     * second finds false and returns.
     */
    private final AtomicBoolean _needsCollectionUpdate = new AtomicBoolean(true);
    private final Runnable _updateCollectionRunnable = new Runnable() {
        @Override
        public void run() {
            // Locks the Runnable object itself, so concurrent executions of this runnable are
            // serialized against each other only, not against other controller methods.
            synchronized (this) {
                if (_needsCollectionUpdate.getAndSet(false)) {
                    updateCollection(true);
                }
            }
        }
    };

    /**
     * Requests a fresh collection pass whenever the user becomes signed in; a change of isSignedIn
     * to false is ignored.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> dataList) {
            for (PropertyChange<AuthenticationModel> data: dataList) {
                if ("isSignedIn".equals(data.getPropertyName()) && (Boolean) data.getNewValue()) {
                    _needsCollectionUpdate.set(true);
                    _executor.execute(_updateCollectionRunnable);
                }
            }
        }
    };

    private final Runnable _cardMatrixReadyRunnable = new Runnable() {
        @Override
        public void run() {
            // When loading is blocked the matrix is not captured here; the later replay reads
            // _collection.getMatrix() again, so it picks up whichever collection is current at
            // that time.
            if (_preventContentLoading) {
                // Wait to set until we can start downloading again
                _needsToSetMatrix = true;
            }
            else {
                // Must run on the main thread, because cardMatrixReady throws otherwise; callers
                // post this runnable with runOnUiThread.
                cardMatrixReady(_collection.getMatrix());
            }
        }
    };

    /**
     * Set after a shell collection is refreshed successfully, so the following updateCollection
     * pass skips an extra version check; consumed with getAndSet(false).
     */
    private AtomicBoolean _justRefreshedCollection = new AtomicBoolean(false);
    /**
     * Guards against overlapping update checks; the focus-triggered check skips while it is true,
     * and the forced refresh sets it for its own duration.
     */
    private AtomicBoolean _updateRunning = new AtomicBoolean(false);

    private final Runnable _checkForCollectionUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // As above, this locks the Runnable object and only serializes repeated runs of this
            // runnable.
            synchronized (this) {
                // getAndSet(true) claims the flag atomically; if another check already holds it,
                // this run does nothing.
                if (!_updateRunning.getAndSet(true)) {
                    if (_collection != null && !_collection.isShell()) {
                        // The blocking wait is moved to a separate executor task, so this runnable
                        // returns at once while the flag stays claimed until that inner task's
                        // finally block releases it.
                        _executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _collectionElement.getUnversionedReference().checkForUpdate().waitForCompletion();
                                }
                                catch (InterruptedException e) {
                                    DpsLog.e(BROWSE_VIEW, e, "Interrupted while waiting for update");
                                }
                                catch (OperationException e) {
                                    DpsLog.e(BROWSE_VIEW, e, "Failed to start update");
                                }
                                finally {
                                    _updateRunning.set(false);
                                }
                            }
                        });
                    }
                    else {
                        // With no collection or only a shell there is nothing to check, so the
                        // claim is released immediately.
                        _updateRunning.set(false);
                    }
                }
            }
        }
    };

    /**
     * Queued from the swipe view's onRefresh. It blocks the executor thread until the forced
     * update check completes, applies any update as a pill tap would, and then ends the refresh
     * animation.
     */
    private final Runnable _forceUpdateCollectionRunnable = new Runnable() {
        @Override
        public void run() {
            if (_collection != null && !_collection.isShell()) {
                // Set without testing first, so a focus-triggered check that starts during this
                // refresh sees the flag and skips.
                _updateRunning.set(true);
                UnversionedReference<ContentElement> unversionedReference = _collectionElement.getUnversionedReference();
                try {
                    unversionedReference.checkForUpdate(false, true).waitForCompletion();
                }
                catch (InterruptedException e) {
                    DpsLog.e(BROWSE_VIEW, e, "Interrupted while waiting for update");
                }
                catch (OperationException e) {
                    DpsLog.e(BROWSE_VIEW, e, "Failed to start update");
                }
                finally {
                    _updateRunning.set(false);
                }

                // Apply the update right away, as if the update pill was tapped
                if (hasAppliableUpdate()) {
                    // onUpdatePillTapped sets _needsCollectionUpdate and queues
                    // _updateCollectionRunnable, so the new version is swapped in on a later
                    // background pass.
                    onUpdatePillTapped(_updatePill);
                }

                if (_swipeRefreshView != null) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The refreshing state is changed on the UI thread, while the flag
                            // below is cleared on this executor thread before that post runs.
                            _swipeRefreshView.setRefreshing(false);
                        }
                    });
                    _refreshUIShown = false;
                    // Recomputes pill visibility now that the refresh UI no longer suppresses it.
                    updateUpdatePill();
                }
            }
        }
    };

    /**
     * Reacts to changes on the collection element's reference. A new latestVersion on a non-shell
     * collection only refreshes the pill; a new currentVersion while this page is not visible runs
     * updateCollection(false) in the background, which swaps the new version in without queueing a
     * further pass.
     */
    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _collectionCanUpdateChangeHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> changes) {
            for (PropertyChange<UnversionedReference<ContentElement>> change : changes) {
                if ("latestVersion".equals(change.getPropertyName()) && !_collection.isShell()) {
                    updateUpdatePill();
                    continue;
                }
                if ("currentVersion".equals(change.getPropertyName()) && !isVisible()) {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            updateCollection(false);
                        }
                    });
                }
            }
        }
    };

    /**
     * Blocks an executor thread until the browse view signals ready, then records the open and
     * view events and the search result count. The count is the total size of the collection's
     * leading chunk. An interrupt is logged and the events are still sent.
     */
    private final Runnable _trackAnalyticsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                _browseView.getReadyLatch().await();
            }
            catch (InterruptedException e) {
                DpsLog.e(ANALYTICS, "Interrupted while waiting for readyLatch for Analytics");
            }
            _collectionEvents.trackOpen(_collectionElement, _collectionContext);
            _collectionEvents.trackView(_collectionElement, _collectionContext);
            ISignalingPagedChunk chunk = _browseView.getCollection().getLeadingChunk();
            _searchEvents.trackSearchViewResults(_collectionElement, chunk.totalSize());
        }
    };

    /**
     * The order of the steps matters: handlers are attached before the reference update is
     * requested, the view and layout manager exist before swapCollection posts work against them,
     * and focus or unfocus is applied last.
     */
    public BrowseViewController(CollectionContext context, CollectionElement collectionElement,
                                int distanceFromFocusElement, int viewableElementIndex,
                                boolean preventNewDownloads, ThreadUtils threadUtils,
                                BackgroundExecutor executor, SettingsService settingsService,
                                DeviceUtils deviceUtils, ViewFactory viewFactory,
                                NetworkUtils networkUtils,
                                CollectionEvents collectionEvents, ArticleEvents articleEvents,
                                BannerEvents bannerEvents,
                                SignalFactory signalFactory, PurgeManager purgeManager,
                                AuthenticationModel authenticationModel, SearchEvents searchEvents,
                                PinManager pinManager, ChromeCustomization chromeCustomization)
    {
        super(context, collectionElement, null, distanceFromFocusElement, viewableElementIndex, preventNewDownloads,
                viewFactory, executor, threadUtils, deviceUtils, signalFactory);

        MainApplication.getApplication().getApplicationGraph().inject(this);
        _settingsService = settingsService;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _searchEvents = searchEvents;
        _executor = executor;
        _purgeManager = purgeManager;
        _authenticationModel = authenticationModel;
        _pinManager = pinManager;
        _chromeCustomization = chromeCustomization;

        _collectionElement = collectionElement;
        // Subscribed before the update below is requested, so a version change caused by that
        // request reaches _collectionCanUpdateChangeHandler.
        _collectionElement.getUnversionedReference().getChangedSignal().add(_collectionCanUpdateChangeHandler);

        // Listen for authentication changes
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);

        _distanceFromFocusElement = distanceFromFocusElement;

        _containerView = viewFactory.createBrowseView(context.getActivity());

        _browseView = (BrowseView) _containerView.findViewById(R.id.browse_view);
        // Pull-to-refresh exists only when the layout wraps the browse view in a
        // DpsSwipeRefreshView; the listener shows and hides the pill around the refresh gesture
        // and forces an update on refresh.
        if (_browseView.getParent() instanceof DpsSwipeRefreshView) {
            _swipeRefreshView = (DpsSwipeRefreshView) _browseView.getParent();
            _swipeRefreshView.setOnRefreshListener(new DpsSwipeRefreshView.OnDpsRefreshListener() {
                @Override
                public void refreshUiShown() {
                    _refreshUIShown = true;
                    updateUpdatePill();
                }

                @Override
                public void refreshUiHidden() {
                    _refreshUIShown = false;
                    updateUpdatePill();
                }

                @Override
                public void onRefresh() {
                    // The forced update blocks while it waits, so it is sent to the executor
                    // instead of running on the UI thread that delivers onRefresh.
                    _executor.execute(_forceUpdateCollectionRunnable);
                }
            });
            // The spinner takes the update pill's chrome colors; the color scheme is set only when
            // both primary and secondary colors are present, and the background only when its own
            // color is present.
            ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.UPDATE_PILL_STYLE);
            if (ccsd != null) {
                if (ccsd.primaryColor != null && ccsd.secondaryColor != null) {
                    _swipeRefreshView.setColorSchemeColors(ccsd.primaryColor, ccsd.secondaryColor);
                }
                if (ccsd.backgroundColor != null) {
                    _swipeRefreshView.setProgressBackgroundColorSchemeColor(ccsd.backgroundColor);
                }
            }
        }
        else {
            _swipeRefreshView = null;
        }

        _backgroundImage = (ImageView) _containerView.findViewById(R.id.browse_view_background);

        // Passes this controller to the layout manager, which reports finished layout passes back
        // through onLayoutManagerLayoutChildrenFinished.
        _layoutManager = new BrowseViewLayoutManager(_threadUtils, executor, _networkUtils,
                _collectionEvents, _articleEvents, _bannerEvents, this, _chromeCustomization);
        _browseView.setLayoutManager(_layoutManager);

        // Listen for UI lifecycle signals
        _fragmentStartedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                // Only the focused page reacts when its fragment restarts, treating it as a return
                // from an activity that was on top.
                if (_distanceFromFocusElement == 0) {
                    onFocusFromTopActivity();
                }
            }
        };
        _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);

        _fragmentStoppedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                if (_distanceFromFocusElement == 0) {
                    onUnfocus();
                }
            }
        };
        _collectionContext.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);

        // Listen for when a phone or tablet is rotated
        _deviceFlippedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                // A null dimension is passed so the base class decides how to handle it, while the
                // margin and padding recomputation below still runs for the new orientation.
                setMaxDimensions(null, getViewableElementIndex());
            }
        };
        _collectionContext.getActivity().getDeviceFlippedSignal().add(_deviceFlippedHandler);

        // Only top-level elements also watch the publication and the drawer collection's
        // reference, through handlers inherited from the base class; unloadController removes them
        // under the same condition.
        if (_collectionContext.isTopLevelElement()) {
            // Listen for publication can update changes
            _collectionContext.getPublication().getChangedSignal().add(_publicationCanUpdateChangeHandler);
            _collectionContext.getDrawerCollectionElement().getUnversionedReference().getChangedSignal().add(_tlcCanUpdateChangeHandler);
        }

        // Try to update reference to bring down shell collection
        _collectionElement.getUnversionedReference().update(false);

        // If the previous call to update brought down a full collection, then swapCollection()
        // will do a great job of setting up the BrowseView. If the collection is still a shell, then...well
        // now we have to wait for the update to finish.
        ContentElement element = _collectionElement.getContentElement();
        // The element is cast to FilteredCollection. With triggerUpdate true, a successful swap
        // also queues updateCollection, which refreshes the collection if it is still a shell.
        swapCollection((FilteredCollection)element, true);

        // If we're on the focus page, start downloading content now
        if (_distanceFromFocusElement == 0) {
            // The constructor path focuses directly without swapCollectionIfReferenceIsOutdated,
            // because the swap has just been done above.
            onFocusFromBottomActivity();
        }
        else {
            // If we're not the focus page, make sure we're not downloading anything!
            onUnfocus();
        }
    }

    /**
     * Swaps a new collection in for the old collection, registering and unregistering ourselves as
     * purge blocker as needed.
     *
     * @param newCollection Collection to use for the new BrowseView
     * @param triggerUpdate set to true to queue a collection update afterwards.
     * @return true if a new collection was actually set
     */
    private boolean swapCollection(FilteredCollection newCollection, boolean triggerUpdate)
    {
        // Returns false when the new collection is the same object as the current one, including
        // when both are null; then nothing is registered, posted or queued.
        boolean updated = false;
        if (newCollection == _collection) {
            DpsLog.v(BROWSE_VIEW, "Not swapping collections. Collections are the same. %s", newCollection != null ? newCollection.getId() : null);
        }
        else {
            if (newCollection != null) {
                // The new collection is registered as purge-blocked before the old one is
                // released, so between the two calls each of them is still blocked.
                _purgeManager.registerPurgeBlocker(newCollection, this, false);
            }

            if (_collection != null && newCollection != null) {
                // If the old collection was pinned, pin the new collection
                _pinManager.pinUpdatedCollectionIfNecessary(_collectionElement, _collection, newCollection);
            }

            if (_collection != null) {
                _purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
            }

            DpsLog.d(BROWSE_VIEW, "BrowseView(%x) swapCollection \"%s\" for collection \"%s\"", _browseView.hashCode(),
                    _collection == null ? null : _collection.getName(),
                    newCollection != null ? newCollection.getName(): null);
            _collection = newCollection;

            // Search collections have scrolling on the swipe view turned off; every other
            // collection has it on.
            _swipeRefreshView.setScrollEnabled(!_collection.isSearch());

            // View setup is posted to the UI thread and reads _collection when it runs, so it uses
            // the newest collection even if another swap happened in between. The splash appears
            // only for collections that are not distilled.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!_collection.isDistilled(_collectionContext.getActivity())) {
                        showSplashScreen(false);
                    }
                    setContentElement(_collection);
                    if (_pinView == null && _collection.isPinnable()) {
                        _pinView = _viewFactory.createPinView(_collectionContext.getActivity(), _containerView);
                        _containerView.addView(_pinView);
                    }
                    if (_pinView != null) {
                        _pinView.setCollection(_collectionElement, _collection);
                    }
                }
            });

            // Waits off the UI thread for the browse view to be ready, then logs render timing,
            // refreshes the pill and fades out the splash screen on the UI thread.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        _browseView.getReadyLatch().await();
                    }
                    catch (InterruptedException e) {
                        DpsLog.e(BROWSE_VIEW, "Interrupted while waiting for readyLatch");
                    }

                    DpsLog.i(PERFORMANCE, "BrowseView loaded for: %s", DpsLog.getName(_collection));
                    if (MainApplication.isPerformance()) {
                        PerformanceLogger.timeStamp("BROWSEVIEW_RENDER", "BrowseView rendered " + DpsLog.getName(_collection) + PerformanceLogger.ENTITY_ID + _collection.getEntityId());
                    }

                    updateUpdatePill();

                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
                        }
                    });

                }
            });

            // The flag is set before the runnable is queued, so that run finds it true and
            // performs one updateCollection pass.
            if (triggerUpdate) {
                _needsCollectionUpdate.set(true);
                _backgroundExecutor.execute(_updateCollectionRunnable);
            }

            updated = true;
        }

        return updated;
    }

    @Override
    protected boolean needsUpdatePill() {
        // For example, with an appliable update but the pull-to-refresh indicator shown, this
        // returns false and the pill stays hidden until refreshUiHidden clears the flag.
        return hasAppliableUpdate() && !_refreshUIShown;
    }

    @Override
    protected boolean hasAppliableUpdate() {
        // Check both the base state and the collection element.
        return super.hasAppliableUpdate() || _collectionElement.canUpdate();
    }

    @Override
    public void onUpdatePillTapped(UpdatePill pill) {
        // The reference is moved to the latest version first and the flag is set before the base
        // class handles the tap; the queued runnable then swaps in the new content element.
        _collectionElement.getUnversionedReference().update(true);
        _needsCollectionUpdate.set(true);

        super.onUpdatePillTapped(pill);

        _executor.execute(_updateCollectionRunnable);
    }

    @Override
    protected String getPaywallTitle() {
        return _collection.getTitle();
    }

    @Override
    public EntityView getView() {
        return _containerView;
    }

    @Override
    void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state) {
        // Lifecycles are not handled by this controller
    }

    @Override
    boolean hasFinishedDownloading() {
        // Null means no layout pass has reported yet, which counts as not finished; an empty list
        // means every initial card has finished.
        return _pendingCardViewDownloads != null && _pendingCardViewDownloads.isEmpty();
    }

    @Override
    boolean hasFinishedLoading() {
        // Loading counts as finished only once a matrix has been accepted and an adapter is
        // installed on the browse view.
        return _cardMatrix != null && _browseView.getAdapter() != null;
    }

    @Override
    void setPreventContentLoading(boolean preventNewDownloads) {
        // The previous value is captured before the base class overwrites _preventContentLoading,
        // so the transition can be detected.
        final boolean previousPreventNewDownloads = _preventContentLoading;
        super.setPreventContentLoading(preventNewDownloads);

        // Replays the deferred matrix only on a change from prevented to allowed. The runnable
        // runs on the calling thread, so this path must be entered on the main thread or
        // cardMatrixReady throws.
        if (_needsToSetMatrix && previousPreventNewDownloads && !preventNewDownloads) {
            // Downloading was enabled after a cardMatrix was ready, set it now.
            _needsToSetMatrix = false;
            _cardMatrixReadyRunnable.run();
        }
    }

    /**
     * Sets up the BrowseView's adapter for a new CardMatrix and loads the background image.
     * Must be called on the main thread.
     */
    private void cardMatrixReady(CardMatrix matrix) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("View creation must be done on the main thread.");
        }

        // Skips a null matrix, a matrix that is already installed, and a controller that is
        // already destroyed.
        if (matrix != null && matrix != _cardMatrix && !_isDestroyed) {
            _cardMatrix = matrix;

            DpsLog.v(BROWSE_VIEW, "CardMatrix is ready. Setting up BrowseView(%x) for %s %s",
                    _browseView.hashCode(), _collection.getClass().getSimpleName(), _collection.getEntityId());
            CardAdapter cardAdapter = new CardAdapter(matrix, _collectionContext, _collectionElement, _collection, _threadUtils, _viewFactory);
            _browseView.setAdapter(cardAdapter);

            // If we are setting up the BrowseView without having a layout complete event
            // trigger the finished signal. With no cards, the layout view will never tell
            // us it finished laying out all of the children
            if (_cardMatrix.getCount() == 0) {
                // With zero cards the layout manager never reports a layout of children, so an
                // empty list is created here; that makes hasFinishedDownloading true and also
                // stops onLayoutManagerLayoutChildrenFinished from scanning again.
                _pendingCardViewDownloads = new ArrayList<CardView>();
                checkIfDoneDownloadingInitialCardViews();
            }

            Layout layout = _collection.getLayout();
            // The layout's background color is applied on every new matrix; the image is layered
            // on only when the layout asks for one and the collection has a background href.
            _containerView.setBackgroundColor(layout.getBackgroundColor());

            // Add the background image if it is present
            if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null) {
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Built on the executor because createDeliveryUrl may throw
                            // IOException. It uses _maxDimension, so the size comes from the last
                            // setMaxDimensions call scaled by the device's image size percent.
                            String downSampledUrl = _settingsService.createDeliveryUrl(_collection.getSelfHref(),
                                    _collection.getDynamicBackgroundHref().getHrefForSize(
                                            _maxDimension.width,
                                            _maxDimension.height,
                                            _deviceUtils.getImageSizePercent()));
                            DpsLog.d(IMAGE_SIZE_OPTIMIZATION, "background size %s x %s url: %s",
                                    _maxDimension.width, _maxDimension.height, downSampledUrl);
                            String defaultUrl = _settingsService.createDeliveryUrl(_collection.getSelfHref(),
                                    _collection.getDynamicThumbnailHref().getDefaultHref());
                            // Null when the default URL equals the downsampled one, so DpsGlideUrl
                            // is not given a duplicate fallback.
                            String defaultUrlWithSelfHref = defaultUrl.equals(downSampledUrl) ? null : defaultUrl;

                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _backgroundImage.setVisibility(View.VISIBLE);
                                    Activity activity = _collectionContext.getActivity();
                                    // Avoids starting a Glide load tied to an activity that has
                                    // already been destroyed.
                                    if (!activity.isDestroyed()) {
                                        // SOURCE disk caching keeps the original downloaded data,
                                        // the image is center-cropped into the view and
                                        // cross-faded in.
                                        Glide.with(activity)
                                                .load(new DpsGlideUrl(_collection, null, downSampledUrl, defaultUrlWithSelfHref))
                                                .centerCrop()
                                                .crossFade()
                                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                .into(_backgroundImage);
                                    }
                                }
                            });
                        }
                        catch (IOException e) {
                            DpsLog.e(BROWSE_VIEW, e, "Failed to load background url");
                        }
                    }
                });
            }

            // Reported right after the adapter is set, without waiting for the background image to
            // load.
            onFinishedLoading();
        }
    }

    /**
     * Must run on a background thread. Refreshes a shell collection, swaps in the current
     * collection and checks for a newer version.
     */
    private void updateCollection(boolean triggerUpdate)
    {
        // It waits on operations, so calling it from the main thread throws at once.
        if (_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("This is a blocking method. Call from the background.");
        }

        if (_collection != null) {
            // A shell is completed either through an update check, when the reference asks to try
            // or to force auto-updating, or through a plain refresh of the collection.
            if (_collection.isShell()) {
                final UnversionedReference<ContentElement> unversionedReference = _collectionElement.getUnversionedReference();
                final Operation op;
                if (unversionedReference.shouldTryAutoUpdate() || unversionedReference.shouldForceAutoUpdate()) {
                    DpsLog.v(BROWSE_VIEW, "Checking for a collection update. force=%b, try=%b, %s",
                        unversionedReference.shouldForceAutoUpdate(), unversionedReference.shouldTryAutoUpdate(),
                        _collection.getId());
                    op = unversionedReference.checkForUpdate();
                } else {
                    DpsLog.v(BROWSE_VIEW, "Collection is a shell. Refreshing collection. %s", _collection.getId());
                    op = _collection.refresh();
                }

                try {
                    final Operation operation = op;
                    // The splash screen is handed the operation so it can show its progress while
                    // this thread blocks on it.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSplashScreenView().setOperation(operation, null);
                        }
                    });
                    op.waitForCompletion();
                } catch (OperationException e) {
                    DpsLog.e(OPERATIONS, e, "Unexpected operation exception");
                } catch (InterruptedException e) {
                    DpsLog.e(OPERATIONS, e, "Collection refresh was interrupted");
                }
                // Any result other than COMPLETED ends this pass. A ModelObjectException clears
                // the retry flag so the same failure is not retried in a loop, and every other
                // failure leaves it set for the next trigger.
                if (!op.getState().equals(OperationState.COMPLETED)) {
                    // Don't try again after a ModelObjectException to avoid loops.
                    _needsCollectionUpdate.set(op.getThrowable() instanceof ModelObjectException ? false : true);
                    return;
                }

                // Marks that the newest collection was just fetched, so the pass that follows
                // skips another version check.
                _justRefreshedCollection.set(true);
            }

            // For example: a shell refresh completes and sets _justRefreshedCollection, then this
            // swap returns true and queues another pass; in that pass the swap returns false, the
            // cleared flag skips the version check, and the card matrix is posted.
            if (!swapCollection((FilteredCollection)_collectionElement.getContentElement(), triggerUpdate)) {
                // If we didn't swap the collection then the reference was already correct
                // and the update pill can only be shown if there's an appliable update.
                updateUpdatePill();

                // If we didn't just download the newest collection, check for a newer one now
                // Only check for newest versions when online, unless forced.
                if (!_justRefreshedCollection.getAndSet(false)) {
                    // The check blocks only when auto-update is allowed and the device is online,
                    // or when auto-update is forced regardless of the network.
                    if ((_collectionElement.getUnversionedReference().shouldTryAutoUpdate() && _networkUtils.isOnline()) ||
                            _collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                        try {
                            // Check for the latest version of the content element
                            // Here we wait for the operation to complete if we should be auto updating
                            final EntityUpdateCheckOperation<?> update = _collectionElement.getUnversionedReference().checkForUpdate();
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getSplashScreenView().setOperation(update, null);
                                }
                            });
                            update.waitForCompletion();

                            // A forced check that did not complete requests another pass and
                            // returns before the paywall or matrix step; an unforced failure falls
                            // through and shows what is already there.
                            if (!update.getState().equals(OperationState.COMPLETED)) {
                                if (_collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                                    // If this is forced, we'll try again
                                    _needsCollectionUpdate.set(true);
                                    return;
                                }
                            }
                            else {
                                // The update finished, swap collections.
                                swapCollection((FilteredCollection) _collectionElement.getContentElement(), false);
                            }
                        } catch (Exception e) {
                            // Any exception from the check is logged and the pass goes on to the
                            // paywall or matrix step.
                            DpsLog.w(NETWORK, e, "Problem checking for updates to Collection");
                        }
                    }
                    else if (triggerUpdate && !_justRefreshedCollection.getAndSet(false)) {
                        // Fire off an update check without waiting for it
                        _collectionElement.getUnversionedReference().checkForUpdate();
                    }
                }

                // If the collection still isn't visible, we can't show its content. Show the paywall.
                if (!_collection.isVisible()) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The paywall is shown on the UI thread; no card matrix is posted in
                            // this case.
                            showPaywall();
                        }
                    });
                }
                else {
                    // Kick off the calculations if we weren't able to start them earlier
                    _threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
                }
            }
        }
        else {
            // With no collection yet the request is kept, so a later trigger such as a focus
            // change runs the pass again.
            _needsCollectionUpdate.set(true);
        }
    }

    /**
     * Updates the BrowseView's margins and padding for the action bar, status bar and soft
     * navigation bar.
     *
     * @param maxDimensions Max size of the viewable area (maybe null).
     * @param viewableElementIndex The element index into the document model of the first element that can be seen
     */
    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex)
    {
        // The base class stores the new dimensions first; the inset calculation below does not use
        // them.
        super.setMaxDimensions(maxDimensions, viewableElementIndex);

        int topMargin = 0;
        int bottomMargin = 0;
        int rightPadding = 0;
        int leftPadding = 0;
        final CollectionActivity activity = _collectionContext.getActivity();

        final ChromeCustomization.HudVisibility hudVisibility = _chromeCustomization.getHudVisibility();
        // Space for the action bar is reserved for DEFAULT HUD visibility, and for search
        // collections unless the HUD is ALWAYS_ON. For example, a search collection with
        // STATUS_BAR_ONLY gets the action bar height but no status bar height, while DEFAULT gets
        // both.
        if (hudVisibility == ChromeCustomization.HudVisibility.DEFAULT || (hudVisibility != ChromeCustomization.HudVisibility.ALWAYS_ON && _collection.isSearch())) {
            // We need to account for the action bar
            final int actionBarHeight = _deviceUtils.getActionBarHeight(activity);
            topMargin += actionBarHeight;

            // If the status bar is shown by default, need to move everything down
            if (hudVisibility != ChromeCustomization.HudVisibility.STATUS_BAR_ONLY) {
                topMargin += _deviceUtils.getStatusBarHeight();
            }
        }

        // Soft navigation bar space is reserved for DEFAULT HUD visibility and for every search
        // collection; a bottom bar becomes a bottom margin and a side bar becomes padding on that
        // side.
        if (hudVisibility == ChromeCustomization.HudVisibility.DEFAULT || _collection.isSearch()) {
            // Check if a soft navigation bar occupies space that may be ignored by fullscreen.
            switch (_deviceUtils.getSoftNavigationBarPosition(activity)) {
                case BOTTOM:
                    bottomMargin += _deviceUtils.getSoftNavigationBarHeightInActivity(activity);
                    break;
                case RIGHT:
                    rightPadding += _deviceUtils.getSoftNavigationBarWidthInActivity(activity);
                    break;
                case LEFT:
                    leftPadding += _deviceUtils.getSoftNavigationBarWidthInActivity(activity);
                    break;
                default:
                    // Do nothing
                    break;
            }
        }

        // There were some changes
        if (topMargin != _topMargin || bottomMargin != _bottomMargin || rightPadding != _rightPadding || leftPadding != _leftPadding) {
            // The parent is cast to SwipeRefreshLayout and its FrameLayout params are edited in
            // place: top and bottom become margins, while left and right become padding with zero
            // vertical padding.
            SwipeRefreshLayout layout = (SwipeRefreshLayout) _browseView.getParent();
            FrameLayout.LayoutParams browseParams = (FrameLayout.LayoutParams) layout.getLayoutParams();

            // The new values are cached before being applied, so the next call with identical
            // insets skips this block.
            _topMargin = topMargin;
            _bottomMargin = bottomMargin;
            _rightPadding = rightPadding;
            _leftPadding = leftPadding;

            browseParams.topMargin = topMargin;
            browseParams.bottomMargin = bottomMargin;
            layout.setPadding(leftPadding, 0, rightPadding, 0);
        }
    }

    @Override
    void setDistanceFromFocusCollectionElement(int distanceFromFocusElement, boolean visibleToUser)
    {
        super.setDistanceFromFocusCollectionElement(distanceFromFocusElement, visibleToUser);

        boolean checkForUpdate = false;
        // Focus changes count only while this controller's activity is the current one and the
        // distance really changes; reaching zero focuses the page, and leaving zero unfocuses it.
        if (_collectionContext.getActivity() == MainApplication.getCurrentActivity() && _distanceFromFocusElement != distanceFromFocusElement && distanceFromFocusElement == 0) {
            // We became the focus element
            checkForUpdate = true;
            onFocusFromLateralStackNavigation();
        } else if (_collectionContext.getActivity() == MainApplication.getCurrentActivity() && _distanceFromFocusElement != distanceFromFocusElement && _distanceFromFocusElement == 0) {
            // We are no longer the focus element
            onUnfocus();
        }

        // Stored only after the comparison above, which needs the old value.
        _distanceFromFocusElement = distanceFromFocusElement;

        if (checkForUpdate) {
            // Queued after the new distance is stored, since the check reads the controller's
            // current collection.
            _executor.execute(_checkForCollectionUpdateRunnable);
        }

        // A pass requested earlier, for example after a null collection or a failed forced check,
        // is retried on every focus-distance change.
        if (_needsCollectionUpdate.get()) {
            _executor.execute(_updateCollectionRunnable);
        }
    }

    @Override
    public void unloadController()
    {
        // Each handler added in the constructor is removed here, under the same top-level
        // condition used to add the publication and drawer handlers.
        super.unloadController();

        // Unregister from receiving signal(s) from the global application event source
        _collectionElement.getUnversionedReference().getChangedSignal().remove(_collectionCanUpdateChangeHandler);
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
        _collectionContext.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
        _collectionContext.getActivity().getDeviceFlippedSignal().remove(_deviceFlippedHandler);

        if (_collectionContext.isTopLevelElement()) {
            _collectionContext.getPublication().getChangedSignal().remove(_publicationCanUpdateChangeHandler);
            _collectionContext.getDrawerCollectionElement().getUnversionedReference().getChangedSignal().remove(_tlcCanUpdateChangeHandler);
        }

        if (_collection != null) {
            // Releases the purge block on the current collection, the counterpart of the
            // registration in swapCollection.
            _purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
        }

        if (_browseView != null) {
            _browseView.unload();
        }
    }

    private void onFocusFromBottomActivity() {
        onFocus();
    }

    private void onFocusFromTopActivity() {
        // Returning from another activity may find a newer reference, so it is swapped in before
        // focusing, and then an update check is queued.
        swapCollectionIfReferenceIsOutdated();
        onFocus();
        _executor.execute(_checkForCollectionUpdateRunnable);
    }

    private void onFocusFromLateralStackNavigation() {
        // Same sequence as returning from an activity on top: swap if needed, focus, then queue an
        // update check.
        swapCollectionIfReferenceIsOutdated();
        onFocus();
        _executor.execute(_checkForCollectionUpdateRunnable);
    }

    private void onFocus() {
        // Focus is passed to both the view and its layout manager, and the analytics runnable is
        // queued on every focus, not just the first.
        _browseView.setIsOnFocus(true);
        ((BrowseViewLayoutManager)_browseView.getLayoutManager()).onFocus();
        _executor.execute(_trackAnalyticsRunnable);
    }

    private void onUnfocus() {
        // Clears focus on the view and its layout manager; no analytics are sent.
        _browseView.setIsOnFocus(false);
        ((BrowseViewLayoutManager)_browseView.getLayoutManager()).onUnfocus();
    }

    /**
     * A shell collection element may have had its reference updated while we were off focus. Let's
     * load the newest collection now.
     */
    private void swapCollectionIfReferenceIsOutdated()
    {
        FilteredCollection reference = (FilteredCollection) _collectionElement.getUnversionedReference().getCurrent();
        // A swap with triggerUpdate false queues no update pass, so the card matrix setup is
        // posted here directly.
        if (reference != _collection && swapCollection(reference, false)) {
            // A new collection was swapped in, set up its card matrix
            _threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
        }
    }

    /**
     * Called by our internal layout manager to tell us it's finished adjusting childrens frames.
     * Must be called on the main thread.
     */
    public void onLayoutManagerLayoutChildrenFinished() {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("This method is not thread safe. Call from main thread.");
        }

        // Of course there will be no pending card view downloads if nothing has been setup yet
        // View layout won't actually finish until a card matrix is ready and setup with an adapter.
        if (_pendingCardViewDownloads == null) {
            // The list is created only on the first finished layout pass; later passes skip the
            // scan and only dispatch the finished signal.
            _pendingCardViewDownloads = new ArrayList<CardView>();
            int childCount = _layoutManager.getChildCount();

            // Only the children attached at this moment are tracked, that is the cards in the
            // first layout.
            for (int i = 0; i < childCount; i++) {
                View child = _layoutManager.getChildAt(i);

                if (!(child instanceof CardView)) {
                    // Ignore any non-card views
                    continue;
                }

                // Add this to the pending downloads and set a listener if we haven't finished downloading yet
                final CardView cardView = (CardView)child;
                _pendingCardViewDownloads.add(cardView);

                // The listener removes the card under the controller's monitor, the same lock
                // checkIfDoneDownloadingInitialCardViews holds, so removal and the emptiness check
                // do not interleave.
                cardView.setCardViewListener(new CardView.CardViewListener() {
                    @Override
                    public void onDownloadDone() {
                        synchronized(BrowseViewController.this) {
                            _pendingCardViewDownloads.remove(cardView);
                            checkIfDoneDownloadingInitialCardViews();
                        }
                    }
                });

                // The card view may already have finished downloading
                boolean cardViewFinishedAlready = cardView.isDownloadDone();
                // A card that finished before its listener was attached is removed at once, since
                // its onDownloadDone may not come after this point.
                if (cardViewFinishedAlready) {
                    // Already finished! The check after the loop reports completion.
                    synchronized(BrowseViewController.this) {
                        _pendingCardViewDownloads.remove(cardView);
                    }
                }
            }
            // One check after the loop covers every card that was already done and also a layout
            // with no cards at all.
            checkIfDoneDownloadingInitialCardViews();
        }

        // Set we're done with layout
        _finishedLayoutSignal.dispatch(this);
    }

    /**
     * This needs synchronized because it is racy with our structure of calling onFinishedDownloading
     * either when the count reaches zero OR when we check and the size is already zero.
     */
    private synchronized void checkIfDoneDownloadingInitialCardViews() {
        // If all initial card views have finished downloading, we're done downloading.
        if (_pendingCardViewDownloads != null && _pendingCardViewDownloads.isEmpty()) {
            // Reached either from a listener removing the last card or from a check that finds the
            // list already empty.
            onFinishedDownloading();
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        // A new Bundle is created only if the base class returned null, and the layout manager's
        // state is stored under a fixed key.
        Bundle retVal = super.onSaveInstanceState();

        if (_layoutManager != null) {
            if (retVal == null) {
                retVal = new Bundle();
            }
            retVal.putParcelable("browse_view_layout_state", _layoutManager.saveInstanceState());
        }

        DpsLog.d(BROWSE_VIEW, "BrowseViewController(%x).onSaveInstanceState(%x)", hashCode(), retVal.hashCode());
        return retVal;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        DpsLog.d(BROWSE_VIEW, "BrowseViewController(%x).onRestoreInstanceState(%x)", hashCode(), savedInstanceState != null ? savedInstanceState.hashCode() : 0);
        // The layout state is restored only when a bundle is given; getParcelable reads the key
        // written in onSaveInstanceState.
        if (_layoutManager != null && savedInstanceState != null) {
            _layoutManager.restoreInstanceState(savedInstanceState.getParcelable("browse_view_layout_state"));
        }
    }
}
