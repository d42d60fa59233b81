package com.albevio.dexter.android.walsworth.collectionview.controller;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.analytics.ArticleEvents;
import com.albevio.dexter.android.walsworth.analytics.CollectionEvents;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.LayoutType;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.content.ContentFactory;
import com.albevio.dexter.android.walsworth.content.ContentReadyHandler;
import com.albevio.dexter.android.walsworth.content.CrossfadeView;
import com.albevio.dexter.android.walsworth.content.IContent;
import com.albevio.dexter.android.walsworth.content.MemoryManager;
import com.albevio.dexter.android.walsworth.content.OnImmediateScreenChangeListener;
import com.albevio.dexter.android.walsworth.content.ScrollView2D;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.content.overlays.IOverlayDataStore;
import com.albevio.dexter.android.walsworth.content.overlays.IOverlayView;
import com.albevio.dexter.android.walsworth.content.overlays.OverlayFactory;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.ArticleScrollPosition;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.Tile;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Object used to control the content of an Article whose Tiles are laid out in a fixed manner.
 *
 */
public class FixedLayoutArticleContentViewController extends AbstractArticleContentViewController implements ScrollView2D.ScrollListener, IOverlayDataStore
{

    /**
     * The ScrollView2D for this object.
     */
    private ScrollView2D _scrollView = null;


    // Tiles
    /**
     * The Tile Views that we have created and manage for this ViewController.
     */
    private final Map<Tile, CrossfadeView> _assetViews = new HashMap<Tile, CrossfadeView>();

    /**
     * The OverlayViews that we have created and manage for this ViewController.
     */
    private final Map<Overlay, OverlayContentRef> _overlayViews = new HashMap<Overlay, OverlayContentRef>();

    /**
     * A list of content ready handlers.
     */
    private final Map<Tile, ContentReadyHandler> _contentReadyHandlers = new HashMap<Tile, ContentReadyHandler>();

    /**
     * A list of tiles that are "visible to the user", meaning that their content is ready.
     */
    private final Set<Tile> _visibleTiles = new HashSet<Tile>();

    /**
     * The indexes of the layout tiles which were visible in the last scroll reposition call to the controller.
     * Used to determine which tiles leave the screen when the visible interval changes.
     */
    private final HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();

    /**
     * An array to hold the current status of tiles in the window.
     */
    private final FixedLayoutTileHelper[] _tileStatus;

    // Other
    /**
     * The distance, in articles, from the currently focused article.  Set to large value to default to not visible.
     */
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;

    /**
     * Last WindowSize processed.
     */
    private WindowSize _windowSize = null;

    /**
     * First and last tile indexes that we have window size for, meaning that these are the first and last
     * tiles that may be loaded or are being actively managed by the memory manager.
     * These will always hold an int[] with [first, last] tile values.
     */
    private final int[] _windowTileRange = new int[] {-1, -1};



    /**
     * Any custom overlay data.
     */
    private final Map<Overlay, Object> _overlayDataStore = new HashMap<Overlay, Object>();
    /**
     * Maximum dimension of the space in which this view was last constrained.
     */
    private Dimension _maxDimension = Dimension.NULL;
    /**
     * The scale ("zoom level") at which the content should appear, assuming no overrides are needed.
     */
    private float _anchorScale = 1.0F;


    /**
     * Our article.
     */
    private final Article _article;

    /**
     * The collection events interface.
     */
    private final CollectionEvents _collectionEvents;

    /**
     * The article events interface.
     */
    private final ArticleEvents _articleEvents;

    /**
     * Handler to listen to collection element position property changes.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>()
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onDispatch(final List<PropertyChange<CollectionElement>> datas)
        {
            // Check for scroll position property change for ourself.
            for (PropertyChange<CollectionElement> data: datas)
            {
                // Only scrollPosition changes are handled; any other collection element property
                // change is ignored.
                if ("scrollPosition".equals(data.getPropertyName()))
                {
                    // React to the new scroll position.
                    ArticleScrollPosition oldScrollPosition = (ArticleScrollPosition) data.getOldValue();
                    ArticleScrollPosition newScrollPosition = (ArticleScrollPosition) data.getNewValue();

                    // A missing position on either side is treated as BEGINNING, so the
                    // comparisons below never dereference null.
                    if (null == newScrollPosition)
                    {
                        newScrollPosition = ArticleScrollPosition.BEGINNING;
                    }

                    if (null == oldScrollPosition)
                    {
                        oldScrollPosition = ArticleScrollPosition.BEGINNING;
                    }

                    if (null != newScrollPosition.getOptions())
                    {
                        DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "Scroll position changed. %s on %s", newScrollPosition.getOptions(), _article.getName());
                    }

                    // Every scrollPosition change must carry a
                    // NavigationController.ScrollDescriptor as its origin. A different origin type
                    // throws ClassCastException, and a null origin fails on the caller check.
                    NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor) data.getOrigin();
                    // Changes sent by onScrollChanged name this controller as caller and are
                    // skipped. The scroll view is already at that position, so only outside
                    // changes move it.
                    if (desc.caller != FixedLayoutArticleContentViewController.this)
                    {
                        // This event did not come from ourselves, so update scroll view position.
                        // Stop processing any scrolling we were doing.
                        _scrollView.finishAnimation();
                        scrollToCurrentPosition();
                    }

                    // The stored pixel offset depends on the scale. The scale is therefore reset
                    // first, and the position is then read back from the collection element.
                    if (newScrollPosition.getOptions() == ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET)
                    {
                        setContentScaleToDefault();

                        // scale may have changed with reset, so get a new offset
                        newScrollPosition = getScrollPosition();
                    }

                    // Smooth scrolling articles count as repositioned when their first..last
                    // interval changes. Paged articles count only when the focus index changes.
                    boolean smoothScrollIntervalChange = _articleIsSmoothscrolling && !oldScrollPosition.equalsIntervalIndexWindow(newScrollPosition);

                    // For non smooth scrolling articles only a change of the focus index counts as a repositioning.
                    boolean hasBeenRepositioned = !_articleIsSmoothscrolling
                            && (oldScrollPosition.getFocusIndex() != newScrollPosition.getFocusIndex());
                    if (smoothScrollIntervalChange || hasBeenRepositioned)
                    {
                        // The visible interval changed, so notify the tiles entering and leaving the screen.
                        handleImmediateVisibilityChange(oldScrollPosition, newScrollPosition);

                        // This runs after the enter/exit notifications so the memory manager
                        // recomputes its windows around the new focus index.
                        _memoryManager.onLifecycleWindowsInvalidated();
                    }
                }
            }
        }
    };

    /**
     * The DynamicContentContext of the DynamicContent we represent.
     */
    private final DynamicContentContext _contentContext;

    /**
     * Flag read from the preferences indicating whether the article should be scaled to fill
     * the width of the screen.
     */
    private final boolean _fillScreen;

    /**
     * Holds the Overlays which have already been processed during the current series of
     * calls to setContentLifecycle() from the MemoryManager.
     */
    private final Set<Overlay> _previouslyLoadedOverlays;

    /**
     * Holds Overlays which have already been estimated to consume memory while processing
     * the current series of lifecycle updates.
     */
    private final Set<Overlay> _previouslyEstimatedOverlays;


    /**
     * A flag to indicate whether or not the Article currently supports Smooth Scrolling.
     */
    private boolean _articleIsSmoothscrolling;
    /**
     * A flag to indicate whether or not the Article currently supports horizontal scrolling.
     */
    private boolean _articleIsHorizontal;

    /**
     * These fields are filled by the inject call in the constructor. They are null before that
     * point, including while the superclass constructor runs.
     */
    @Inject ViewFactory _viewFactory;
    @Inject ContentFactory _contentFactory;
    @Inject OverlayFactory _overlayFactory;
    @Inject MemoryManager _memoryManager;
    @Inject ThreadUtils _threadUtils;
    @Inject PreferencesService _preferencesService;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject ChromeCustomization _chromeCustomization;


    /**
     * Signal handler to listen to fragment start events.
     */
    private final Signal.Handler<Void> _fragmentStartedHandler;


    /**
     * Creates a new object.
     * @param collectionContext Context for the collection element that contains this content.
     * @param contentContext Context representing the content that we are to represent.
     * @param distanceFromFocusArticle The article's distance, in articles, from the focused article.
     * @param visibleToUser Boolean indicating if this article is currently visible to the user.
     * @param signalFactory The signal factory passed to the base controller.
     * @param collectionEvents The collection events interface.
     * @param articleEvents The article events interface.
     */
    public FixedLayoutArticleContentViewController(
            final CollectionContext collectionContext,
            final DynamicContentContext contentContext,
            final int distanceFromFocusArticle,
            final boolean visibleToUser,
            final SignalFactory signalFactory,
            final CollectionEvents collectionEvents,
            final ArticleEvents articleEvents)
    {
        // The superclass constructor runs before the null check, so a null collectionContext
        // reaches it first.
        super(collectionContext, signalFactory);
        if ((null == collectionContext) || (null == contentContext))
        {
            throw new IllegalArgumentException("Context must not be null");
        }

        // Injection must happen before _preferencesService is read and before initContentViews
        // uses _viewFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentContext = contentContext;
        // The dynamic content must be an Article; any other type throws ClassCastException.
        _article = (Article) _contentContext.getDynamicContent();

        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;

        // Initialize array of tile statuses.
        _tileStatus = new FixedLayoutTileHelper[_article.getTiles().size()];
        for (Tile tile: _article.getTiles())
        {
            // Slots are addressed by tile.index. Indexes must be unique and span 0..size-1. For 3
            // tiles indexed 0, 1, 2, slots 0..2 are filled; an index of 3 would throw, and a
            // duplicate would leave a null slot.
            _tileStatus[tile.index] = new FixedLayoutTileHelper(tile);
        }

        _articleIsSmoothscrolling = _article.isSmoothscrolling();
        _articleIsHorizontal = _article.getLayoutPolicy() == LayoutType.HORIZONTAL;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        // The default is false, so the article fits the whole screen unless the preference enables
        // fit-to-width.
        _fillScreen = _preferencesService.getBoolean("EnableArticleFillScreen", false);

        _previouslyLoadedOverlays = new HashSet<Overlay>();
        _previouslyEstimatedOverlays = new HashSet<Overlay>();

        // Initialize the views.
        initContentViews();

        // listen for position changes
        _contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);

        // listen for fragment start
        _fragmentStartedHandler = new Signal.Handler<Void>() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onDispatch(Void data) {
                // A restarted fragment re-tracks open and view events only for the focused
                // article.
                if (_distanceFromFocusArticle == 0) {
                    onFocus();
                }
            }
        };
        // Both handlers added here are removed again in unloadController.
        _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);

        // check if we are already focused
        if (_distanceFromFocusArticle == 0)
        {
            // An article created already focused tracks its open and view events immediately.
            onFocus();
        }
    }

    /**
     * Initializes the content views, sets up _scrollView and
     * adds this object as its scroll listener.
     */
    private void initContentViews()
    {
        _scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());
        _scrollView.addScrollListener(this);
        // Pinch zoom and double tap both follow the raster pinch-zoom customization.
        boolean enableScaling = _chromeCustomization.shouldEnablePinchZoom(ChromeCustomization.PinchZoomArticleType.RASTER);
        _scrollView.setScalingEnabled(enableScaling);
        _scrollView.setDoubletapEnabled(enableScaling);
        Collection collection = _contentContext.getCollectionElement().getCollection();
        // With no collection, horizontal navigation stays at the scroll view's own setting.
        if (null != collection)
        {
            // only set horizontal navigation if the element belongs to a collection
            _scrollView.setHorizontalNavigationEnabled(collection.isHorizontalNavigationEnabled());
        }
    }

    /**
     * Gets the current scroll position.
     * @return Position description.
     */
    private ArticleScrollPosition getScrollPosition()
    {
        // Callers never receive null; a missing position reads as BEGINNING.
        ArticleScrollPosition scrollPosition = (ArticleScrollPosition) _contentContext.getCollectionElement().getScrollPosition();
        if (null == scrollPosition)
        {
            scrollPosition = ArticleScrollPosition.BEGINNING;
        }
        return scrollPosition;
    }

    /**
     * Specify the maximum dimensions that this article may inhabit upon the screen.
     * @param maxDimensions The maximum space which this object may display.
     *                      Null indicates that no space is available.
     * @param viewableElementIndex Index of the element in the series of elements that
     * are currently on screen.
     */
    @Override
    public void setMaxDimensions(final Dimension maxDimensions, final int viewableElementIndex)
    {
        super.setMaxDimensions(maxDimensions, viewableElementIndex);
        // A null dimension keeps the previous _maxDimension, scale and layout.
        if (maxDimensions == null)
        {
            return;
        }

        // Identical dimensions skip the relayout and the forced tile reset below.
        if ((_maxDimension != null) && _maxDimension.equals(maxDimensions))
        {
            // The dimensions are the same as before, so don't do anything.
            return;
        }
        _maxDimension = maxDimensions;

        Dimension articleDimensions = _article.getDimensions();
        float anchorScale = 1.0F;
        // Example: with a 1080x1920 space and a 768x1024 article, fit-to-width gives 1080/768 =
        // 1.40625. Fit-to-screen takes min(1.40625, 1.875) = 1.40625. A 1920x1080 space gives
        // min(2.5, 1.0547) = 1.0547. A zero article width or height yields Infinity or NaN rather
        // than an exception.
        if (_fillScreen)
        {
            // Fit to width.
            anchorScale = (float) _maxDimension.width / (float) articleDimensions.width;
        }
        else
        {
            // Fit to screen.
            float anchorScaleWidth = (float) _maxDimension.width / (float) articleDimensions.width;
            float anchorScaleHeight = (float) _maxDimension.height / (float) articleDimensions.height;
            anchorScale = Math.min(anchorScaleWidth, anchorScaleHeight);
        }
        _anchorScale = anchorScale;
        // Order matters. Scroll dimensions and scale are applied first, then the view scrolls to
        // the stored position, and tile loading is reset last.
        setScrollDimensionsAndScrollBehavior(_anchorScale);

        scrollToCurrentPosition();
        // forceUpdate reruns the visibility notifications even though distance and visibility are
        // unchanged.
        setDistanceFromFocusArticle(_distanceFromFocusArticle, _visibleToUser, true); // This forces a reset of loading on the tiles.
    }

    /**
     * Gives the NavigationController a mechanism to tell each ViewController how far away they currently are from focused position.
     * @param distanceFromFocusArticle Measured as an integer number representing the number of articles away. 0 means we are currently focused.
     * @param visibleToUser Boolean indicating whether or not the element (see getCollectionElement) is
     *        visible to the user at this time.
     */
    @Override
    public void setDistanceFromFocusArticle(final int distanceFromFocusArticle, final boolean visibleToUser)
    {
        setDistanceFromFocusArticle(distanceFromFocusArticle, visibleToUser, false);
    }

    /**
     * Same as setDistanceFromFocusArticle(), but can force the update even if nothing changed.
     * The forceUpdate flag is also passed on to setImmediateVisibility().
     * @param distanceFromFocusArticle Measured as an integer number representing the number of articles away.
     * @param visibleToUser Boolean indicating if the user currently sees this content.
     * @param forceUpdate Boolean indicating whether or not we wish to force an update of the listeners.
     */
    private void setDistanceFromFocusArticle(final int distanceFromFocusArticle, final boolean visibleToUser, final boolean forceUpdate)
    {
        // Nothing but the visibility update runs unless distance or visibility changed, or the
        // caller forces it.
        if ((distanceFromFocusArticle != _distanceFromFocusArticle) || (_visibleToUser != visibleToUser) || forceUpdate)
        {
            // Unfocus happens on leaving distance 0 or on becoming invisible. Both checks compare
            // against the old field values, which is why _distanceFromFocusArticle is only
            // assigned afterwards.
            if (((_distanceFromFocusArticle == 0) && (0 != distanceFromFocusArticle)) || (_visibleToUser && !visibleToUser))
            {
                onUnfocus();
            }

            // Call focus on any content we have that is no longer unfocused.
            if (((_distanceFromFocusArticle != distanceFromFocusArticle) && (0 == distanceFromFocusArticle)) || (!_visibleToUser && visibleToUser))
            {
                onFocus();

                // Notify assets and overlays that they are in focus.
                for (FixedLayoutTileHelper status : _tileStatus)
                {
                    IContent content = _assetViews.get(status.tile);
                    if (content != null)
                    {
                        content.getLifecycleDelegate().onFocus();
                    }
                    for (Overlay overlay : status.tile.overlays)
                    {
                        OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
                        if (overlayViewRef != null && overlayViewRef.content != null)
                        {
                            overlayViewRef.content.getLifecycleDelegate().onFocus();
                        }
                    }
                }
            }
            // Assigned only after both transition checks, which need the previous distance.
            _distanceFromFocusArticle = distanceFromFocusArticle;
        }

        // update the immediate visibility.
        setImmediateVisibility(visibleToUser, forceUpdate);
    }

    @Override
    public void setFragmentAdded(boolean isFragmentAdded)
    {
        // respond to removal of fragment if we were focused and visible
        if (_isFragmentAdded != isFragmentAdded)
        {
            // Removing the fragment unfocuses only a focused, visible article. Adding it never
            // calls onFocus here.
            if (!isFragmentAdded && _distanceFromFocusArticle == 0 && _visibleToUser)
            {
                onUnfocus();
            }
        }

        // The superclass is updated last, so _isFragmentAdded still holds the old value during the
        // comparison above.
        super.setFragmentAdded(isFragmentAdded);
    }

    /**
     * Helper method to handle focus actions when we transition to focused state.  Tracks the open and view events.
     */
    private void onFocus()
    {
        // track the open
        CollectionElement parentCE = _collectionContext.getCollectionElement();
        // The open event needs a parent element. The article view event below is always tracked.
        if (null != parentCE)
        {
            _collectionEvents.trackOpen(parentCE, _collectionContext);
        }

        // track the article view
        _articleEvents.trackView(_contentContext.getCollectionElement());
    }

    /**
     * Helper method to unfocus the UI elements and persist the collection element.
     */
    private void onUnfocus()
    {
        // Unfocus all tile assets and overlays
        for (FixedLayoutTileHelper status : _tileStatus)
        {
            IContent content = _assetViews.get(status.tile);
            if (content != null)
            {
                content.getLifecycleDelegate().onUnfocus();
            }
            for (Overlay overlay : status.tile.overlays)
            {
                OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
                if (overlayViewRef != null && overlayViewRef.content != null)
                {
                    overlayViewRef.content.getLifecycleDelegate().onUnfocus();
                }
            }
        }

        // Clear the overlay data store.
        _overlayDataStore.clear();

        // persist the collection element
        _contentContext.getCollectionElement().backgroundPersist();
    }

    @Override
    public void onLifecycleUpdateStarting()
    {
        // These sets deduplicate overlays shared by several tiles. They start empty for each
        // lifecycle update round, so each overlay is estimated and transitioned at most once per
        // round.
        _previouslyLoadedOverlays.clear();
        _previouslyEstimatedOverlays.clear();
    }

    /**
     * Updates the Window size based on the maxSize.
     *
     * @param maxSize The maximum size of the window.
     */
    @Override
    public void updateWindowSize(final WindowSize maxSize)
    {
        // The WindowSize writes the accepted [first, last] tile range into _windowTileRange around
        // the focus tile. The range is clamped to 0..tile count-1.
        ArticleScrollPosition scrollPosition = getScrollPosition();
        int focusTileIndex = scrollPosition.getFocusIndex();

        // Get the acceptable tiles based on the max size.
        final int firstActualTile = 0;
        final int lastActualTile = _tileStatus.length - 1;
        // Only the slice along the article's scroll axis is used.
        if (_articleIsHorizontal)
        {
            // Determine the tile range along the horizontal slice.
            maxSize.unconsumeAroundHorizontalSlice(
                    _windowTileRange,
                    focusTileIndex,
                    firstActualTile,
                    lastActualTile);
        }
        else
        {
            // Determine the tile range along the vertical slice.
            maxSize.unconsumeAroundVerticalSlice(
                    _windowTileRange,
                    focusTileIndex,
                    firstActualTile,
                    lastActualTile);
        }
        // This must be set before setContentLifecycle or getTileIndex run, since both dereference
        // _windowSize.
        _windowSize = maxSize;

        // Go through our tile array and set the loaded tiles outside of the window to exit far.
        for (FixedLayoutTileHelper status : _tileStatus)
        {
            switch (status.getLoadState())
            {
                case TILE_ASSETS_AND_OVERLAYS:
                    // Loaded tiles outside the new range are unloaded. For example, with a range
                    // of [3,7], loaded tiles 0-2 and 8 onward are exited far; tiles never loaded
                    // are left alone.
                    if ((status.tile.index < _windowTileRange[0]) || (status.tile.index > _windowTileRange[1]))
                    {
                        setTileExitFar(status);
                    }
                    break;

                case NONE:
                default:
                    // do nothing.
                    break;
            }
        }
    }
    /**
     * Adds another memory estimate to the content for the given window location.
     * If it is not accepted to memory, this method must return false.
     * @param location Location in the absolute memory layout where the estimate should be added.
     * @return Returns true if the estimate was accepted to memory, otherwise false.
     */
    @Override
    public boolean addMemoryEstimate(final WindowLocation location)
    {
        // A -1 index or one past the last tile means no tile at this location. true is returned so
        // the memory manager does not treat it as a rejection.
        int index = getTileIndex(location);
        if (index >= 0)
        {
            if (index < _tileStatus.length)
            {
                Tile guarded = _tileStatus[index].tile;
                IContentLifecycle.LifecycleState state = location.getLifecycleState();
                // The tile is created first, because the estimate is made on the created content
                // objects.
                createAndPlaceTile(_tileStatus[index]);

                IContent content = _assetViews.get(guarded);
                boolean success = true;
                if (content != null)
                {
                    success = _memoryManager.addContent(content, location, state);

                    // On asset rejection, the partial estimate is withdrawn and no overlay is
                    // tried.
                    if (!success)
                    {
                        _memoryManager.removeContent(content, location, state);

                        // since we know adding the content failed, we can return now
                        return success;
                    }
                }

                List<Overlay> estimatedThisTime = new ArrayList<Overlay>();
                for (Overlay overlay : guarded.overlays)
                {
                    // An overlay shared with an already estimated tile is counted once per round.
                    if (_previouslyEstimatedOverlays.contains(overlay))
                    {
                        // Overlay was already counted in estimates.
                        continue;
                    }

                    // Keep track of which overlays we estimated this time so we can add them to the
                    // previously estimated set if we succeed and remove them if we fail.
                    estimatedThisTime.add(overlay);

                    OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
                    if (overlayViewRef != null && overlayViewRef.content != null)
                    {
                        success = _memoryManager.addContent(overlayViewRef.content, location, state);

                        // The remaining overlays are not estimated. The rollback below covers
                        // every overlay added to estimatedThisTime, including the one that failed.
                        if (!success)
                        {
                            // something failed, so we can break out
                            break;
                        }
                    }
                }

                if (!success)
                {
                    // Remove all the estimates that we were trying to add.
                    if (content != null)
                    {
                        _memoryManager.removeContent(content, location, state);
                    }
                    for (Overlay overlay : estimatedThisTime)
                    {
                        OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
                        if (overlayViewRef != null && overlayViewRef.content != null)
                        {
                            _memoryManager.removeContent(overlayViewRef.content, location, state);
                        }
                    }
                }
                else
                {
                    // all content succeeded, so add overlays to "previously estimated"
                    for (Overlay overlay : estimatedThisTime)
                    {
                        // Overlays are marked only when the whole tile was accepted, so a rejected
                        // tile's overlays are estimated again on a later call.
                        _previouslyEstimatedOverlays.add(overlay);
                    }
                }
                return success;
            }
        }

        // Ignore tiles that aren't there.
        return true;
    }

    /**
     * Sets the IContentLifecycle.LifecycleState on the tile at the given Window Location.
     *
     * @param location The Window Location where the LifecycleState is to be set.
     * @param state The LifecycleState that we should set the view to.
     */
    @Override
    public void setContentLifecycle(final WindowLocation location, final IContentLifecycle.LifecycleState state)
    {
        ArticleScrollPosition scrollPosition = getScrollPosition();
        int focusTileIndex = scrollPosition.getFocusIndex();
        int index = getTileIndex(location);

        // centerLocation is read here only for the log messages.
        WindowLocation centerLocation = _windowSize.getCenterLocation(); // for debugging
        if (index == -1)
        {
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Failed to get tile, focusIndex=%d, location=%s, state=%s, centerLocation=%s", focusTileIndex, location, state, centerLocation);
        }
        else if ((index >= 0) && (index < _tileStatus.length))
        {
            IContentLifecycle.LifecycleState backlightedState = state;
            // In a focused smooth scrolling article, every tile inside the visible first..last
            // interval is treated as in view, whatever state was requested.
            if (_articleIsSmoothscrolling && (_distanceFromFocusArticle == 0) &&
                 (index >= scrollPosition.getFirstIndex()) && (index <= scrollPosition.getLastIndex()))
            {
                // Tiles within the visible interval of a focused smooth scrolling article are in view.
                DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Tile index %d is being set to IN_VIEW instead of " +
                         "NEAR because article is smooth scrolling", index);
                backlightedState = IContentLifecycle.LifecycleState.IN_VIEW;
            }
            else if (location == WindowLocation.IN_VIEW)
            {
                backlightedState = IContentLifecycle.LifecycleState.IN_VIEW;
            }

            // Place the tile.
            setTileLifecycleState(_tileStatus[index], backlightedState, location);
        }
        else
        {
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Tile index %d out of range, focusIndex=%d, location=%s, state=%s, centerLocation=%s", index, focusTileIndex, location, state, centerLocation);
        }
    }

    /**
     * Get the tile index from a WindowLocation. Used to convert directional information
     * to tile indexes.
     * @param location The Window Location to get the index from.
     * @return the tile index, or -1 if it cannot be determined
     */
    private int getTileIndex(final WindowLocation location)
    {
        // Maps a window location to a tile index as an offset from the focus tile. The result can
        // be negative or past the last tile, so every caller bounds-checks it.
        ArticleScrollPosition scrollPosition = getScrollPosition();
        int focusTileIndex = scrollPosition.getFocusIndex();
        int index = -1;
        WindowLocation centerLocation = _windowSize.getCenterLocation();

        switch (location)
        {
            // Every in-view location maps to the focus tile.
            case IN_VIEW:
                // All effects from the "in-view" state should be at the focus index.
                index = focusTileIndex;
                break;

            case NEAR_RIGHT:
            case NEAR_LEFT:
            case FAR_RIGHT:
            case FAR_LEFT:
                if (_articleIsHorizontal)
                {
                    // Only do processing if this is a horizontal scroll.
                    int divergenceFromCenter = location.getDistanceFromInView() - centerLocation.getDistanceFromInView();
                    // Example: with focus tile 4, a location whose distance from in-view exceeds
                    // the center's by 2 maps to tile 6.
                    index = focusTileIndex + divergenceFromCenter;
                }
                else
                {
                    // A vertical article maps a horizontal location only when it is the window
                    // center; every other horizontal location yields -1.
                    if (_windowSize.getCenterLocation() == location)
                    {
                        // Vertically scrolling article still uses the focus index.
                        index = focusTileIndex;
                    }
                }
                break;

            case NEAR_DOWN:
            case NEAR_UP:
            case FAR_DOWN:
            case FAR_UP:
                // A horizontal article gives no tile for vertical locations, so they yield -1.
                if (!_articleIsHorizontal)
                {
                    // Only do processing if this is a vertical scroll.
                    int divergenceFromCenter = location.getDistanceFromInView() - centerLocation.getDistanceFromInView();
                    index = focusTileIndex + divergenceFromCenter;
                }
                break;

            default:
                // A location value not listed above fails fast instead of mapping to a tile.
                throw new IllegalArgumentException("Unhandled window location " + location);
        }

        return index;
    }

    /**
     * Sets a tile to the given state.
     *
     * @param status The tile helper status.
     * @param state The LifecycleState that we should set the view to.
     * @param location The window location of the tile.
     */
    private void setTileLifecycleState(final FixedLayoutTileHelper status, final IContentLifecycle.LifecycleState state, final WindowLocation location)
    {
        // Handle the state separately.
        switch (state)
        {
            // IN_VIEW, NEAR and FAR create the tile before changing its state. OUTSIDE and
            // EXIT_FAR unload it. Any other state is ignored.
            case IN_VIEW:
                createAndPlaceTile(status);
                setTileInView(status);
                break;

            case NEAR:
                createAndPlaceTile(status);
                setTileNear(status, location);
                break;

            case FAR:
                createAndPlaceTile(status);
                setTileFar(status, location);
                break;

            case OUTSIDE:
            case EXIT_FAR:
                setTileExitFar(status);
                break;

            default:
                break;
        }
    }

    /**
     * Lets the controller know if the user is "currently seeing" the content which this view controller represents.
     *
     * @param visibleToUser Boolean indicating if the user currently can see this content.
     */
    @Override
    public void setImmediateVisibility(final boolean visibleToUser)
    {
        setImmediateVisibility(visibleToUser, false);
    }

    /**
     * Lets the controller know if the user is "currently seeing" the content which this view controller represents.
     * If forceUpdate is true, then we tell all visible tiles that the visibility has changed, even if _visibleToUser == visibleToUser.
     *
     * @param visibleToUser Boolean indicating if the user currently can see this content or not.
     * @param forceUpdate Boolean indicating whether we wish force an update based on the visibleToUser value.
     */
    private void setImmediateVisibility(final boolean visibleToUser, final boolean forceUpdate)
    {
        // If our visibility has changed, we should notify the visible tiles of the change.
        if ((_visibleToUser != visibleToUser) || forceUpdate)
        {
            // Set before the loops, because the branch below reads the new value.
            _visibleToUser = visibleToUser;

            // Tell the visible tiles that the visibility has changed.
            ArticleScrollPosition scrollPosition = getScrollPosition();
            // Both loops stop at the last tile, so an interval reaching past the tile count is
            // clipped.
            int start = scrollPosition.getFirstIndex();
            int end = scrollPosition.getLastIndex();

            if (_visibleToUser)
            {
                // Call onImmediateScreenEnter for each tile in the current view.
                for (int i = start; (i <= end) && (i < _tileStatus.length); i++)
                {
                    Tile tile = _tileStatus[i].tile;
                    if (_tileStatus[i].getLoadState() != FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS)
                    {
                        // A tile entering the screen is created first so its views exist to be
                        // notified.
                        createAndPlaceTile(_tileStatus[i]);
                    }
                    tileImmediateScreenEnter(tile);
                }
            }
            else
            {
                // Call onImmediateScreenExit for each tile in the current view.
                for (int i = start; (i <= end) && (i < _tileStatus.length); i++)
                {
                    Tile tile = _tileStatus[i].tile;
                    // Exit is sent only to loaded tiles; unloaded tiles have no views to tell.
                    if (_tileStatus[i].getLoadState() != FixedLayoutTileHelper.TileLoadState.NONE)
                    {
                        tileImmediateScreenExit(tile);
                    }
                }
            }
        }
    }

    /**
     * Unloads this view controller, unloads all tiles and removes the listeners
     * before this object is discarded.
     */
    @Override
    public void unloadController()
    {
        // Order matters. First the element is persisted and the handlers are detached. Then window
        // locations are disabled. Unfocus and visibility exit run while the tiles are still
        // loaded. Only after that are the tiles unloaded.
        _contentContext.getCollectionElement().backgroundPersist();
        _contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);
        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);

        if (null != _windowSize)
        {
            _windowSize.setLocationsToDisabled();
        }
        // Integer.MAX_VALUE marks the article as far from focus. It triggers onUnfocus if the
        // article was focused or visible.
        setDistanceFromFocusArticle(Integer.MAX_VALUE, false);
        unloadAndRemoveAllTiles();
        setContentScaleToDefault();
    }
    /**
     * Restores the default scaling of the scroll view.
     */
    @Override
    public void setContentScaleToDefault()
    {
        // Null only if the scroll view was never created.
        if (_scrollView != null)
        {
            DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "setContentScaleToDefault on %s", _article.getName());
            _scrollView.setScaleToDefault();
        }
    }

    /**
     * This method sets the dimensions of ScrollView2D,
     * given actual dimensions of the content,
     * and the scaling we wish to apply to those dimensions.
     *
     * @param scale The scale factor applied to the article dimensions.
     */
    private void setScrollDimensionsAndScrollBehavior(final float scale)
    {
        int tileWidth;
        int tileHeight;
        int maxColumns;
        int maxRows;

        Dimension articleDimensions = _article.getDimensions();
        List<Tile> tiles = _article.getTiles();

        // First set up the ScrollView2D parameters.
        if (_articleIsHorizontal)
        {
            // Example: a horizontal article of 5 tiles at 768x1024 gives a 3840-wide content
            // strip, so columns = min(3840/768, 5) = 5 and rows = 1.
            tileWidth = articleDimensions.width * tiles.size();
            tileHeight = articleDimensions.height;
            maxColumns = _tileStatus.length;
            maxRows = 1;
        }
        else
        {
            tileWidth = articleDimensions.width;
            // A smooth scrolling vertical article is as tall as the last tile's bottom edge, for
            // example 2500 at height 1024 gives 2.44 rows. A paged one is tiles × height, for
            // example 3 × 1024 = 3 rows. An article with no tiles has height 0.
            tileHeight = _articleIsSmoothscrolling
                    ? (tiles.isEmpty() ? 0 : tiles.get(tiles.size()-1).bounds.bottom) // adjust height based on tile bounds
                    : articleDimensions.height * tiles.size();
            maxColumns = 1;
            maxRows = _tileStatus.length;
            // Vertical overscroll is disabled only for vertical articles.
            _scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.NONE);
        }
        // Column and row counts are capped at the tile count, so they never exceed the tiles that
        // exist.
        float columns = Math.min((float)tileWidth / (float)articleDimensions.width, maxColumns);
        float rows = Math.min((float)tileHeight / (float)articleDimensions.height, maxRows);

        // Calculate snapping type
        ScrollView2D.SnappingType snappingType = ScrollView2D.SnappingType.NONE;
        // Snapping applies only to paged articles that are not in fill-screen mode, and only along
        // the article's axis.
        if (!_articleIsSmoothscrolling && !_fillScreen)
        {
            if (_articleIsHorizontal)
            {
                // snap horizontally for horizontal scrolling article
                snappingType = ScrollView2D.SnappingType.HORIZONTAL_ONLY;
            }
            else
            {
                // snap vertically for vertical scrolling article
                snappingType = ScrollView2D.SnappingType.VERTICAL_ONLY;
            }
        }

        // set scroll dimensions and parameters
        _scrollView.setDimensionsOfScrollableContent(snappingType, articleDimensions.width, columns, articleDimensions.height, rows, true);
        _scrollView.setVerticalScrollBarEnabled(true);
        _scrollView.setHorizontalScrollBarEnabled(false);

        // The layout size is one article page times the scale. For example, 768x1024 at 1.40625
        // gives 1080x1440.
        int width = Math.round(articleDimensions.width * scale);
        int height = Math.round(articleDimensions.height * scale);

        // Setup the actual view dimensions based on the supplied scale factor
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        _scrollView.setLayoutParams(params);
        // The clamp rectangle is _maxDimension, so this must only run after setMaxDimensions has
        // stored a real dimension.
        _scrollView.setScalingFactor(scale, scale, new Rect(0, 0, _maxDimension.width, _maxDimension.height), true);
    }

    /**
     * Tell view to scroll to current position.
     */
    private void scrollToCurrentPosition()
    {
        // calculate pixel offset from saved value
        int position = _articleViewUtils.calculateArticleOffset(_contentContext.getCollectionElement(), _article, 0);

        int scrollX = _articleIsHorizontal ? position : 0;
        int scrollY = _articleIsHorizontal ? 0 : position;

        // Set the scroll position.
        _scrollView.scrollToScaledPosition(scrollX, scrollY, false, true);
    }

    /**
     * Callback invoked when the scroll X or Y positions of the scroll view change.
     *
     * @param scrollView the View whose scroll position changed
     * @param x current horizontal scroll origin
     * @param y current vertical scroll origin
     * @param oldx previous horizontal scroll origin
     * @param oldy previous vertical scroll origin
     */
    @Override
    public void onScrollChanged(final View scrollView, final int x, final int y, final int oldx, final int oldy)
    {
        int scrollPosition = 0;
        int firstTileIndex = 0;
        int lastTileIndex = 0;
        if (_articleIsHorizontal)
        {
            // Set horizontal scroll position and first/last tile indexes.
            scrollPosition = x;
            // The cast relies on this listener being registered only on a ScrollView2D, as
            // initContentViews does.
            firstTileIndex = ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
            lastTileIndex = ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
        }
        else
        {
            // Set vertical scroll position and first/last tile indexes.
            scrollPosition = y;
            firstTileIndex = ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.TOP);
            lastTileIndex = ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
        }

        ArticleScrollPosition scrollPos = getScrollPosition();
        int focusTileIndex = scrollPos.getFocusIndex();
        // Example with focus tile 3: viewport 4..5 makes 4 the focus, viewport 1..2 makes 2 the
        // focus, and viewport 2..4 spans the focus tile and leaves 3. Viewport 3..4 keeps 3, since
        // the first visible tile becomes the focus.
        if ((firstTileIndex >= focusTileIndex) && (lastTileIndex > focusTileIndex))
        {
            // Only page down - set initial tile of the viewport as focused index.
            focusTileIndex = firstTileIndex;
        }
        else if ((firstTileIndex < focusTileIndex) && (lastTileIndex <= focusTileIndex))
        {
            // Only page up - set final tile of the viewport as focused index.
            focusTileIndex = lastTileIndex;
        }
        // else viewport didn't change tiles, so leave the index unchanged.

        // Update the scroll position.  The descriptor marks this controller as the origin, so the
        // position change handler will not reposition the scroll view.
        _contentContext.getCollectionElement().setScrollPosition(
                new ArticleScrollPosition(scrollPosition, firstTileIndex, lastTileIndex, focusTileIndex),
                new NavigationController.ScrollDescriptor(this, false), false
        );
    }

    /**
     * Callback triggered when ScrollView2D scrolling ends, in both directions.
     * @param x The horizontal scroll direction.
     * @param y The vertical scroll direction.
     */
    @Override
    public void onScrollEnd(final ScrollView2D.Direction x, final ScrollView2D.Direction y)
    {
        // Send a scroll event if the scroll was vertical.
        if ((y == ScrollView2D.Direction.UP) || (y == ScrollView2D.Direction.DOWN))
        {
            // Only vertical scroll ends are tracked; horizontal directions are ignored.
            _articleEvents.trackScroll(_contentContext.getCollectionElement());
        }
    }

    /**
     * This method handles situations where our new and old view intervals are different.
     *
     * @param oldValue The old CE position value.
     * @param newValue The new CE position value.
     */
    private void handleImmediateVisibilityChange(final ArticleScrollPosition oldValue, final ArticleScrollPosition newValue)
    {
        // Enter is decided against the old position's interval. Exit is decided against
        // _lastVisibleWindowSet, which starts empty, so the first interval change exits no tiles.
        DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "handleImmediateVisibilityChange on %s", _article.getName());
        // Make sure our old interval and new interval values are within reason.
        if ((oldValue.getFirstIndex() >= 0) && (oldValue.getLastIndex() >= 0) &&
            (newValue.getFirstIndex() >= 0) && (newValue.getLastIndex() >= 0))
        {
            // Call onImmediateScreenExit for each tile in the last view interval that is not in the new view interval.
            Set<Integer> lastWindowIndexes = (Set<Integer>) _lastVisibleWindowSet.clone();
            Range<Integer> oldRange = Range.closed(oldValue.getFirstIndex(), oldValue.getLastIndex());
            _lastVisibleWindowSet.clear();
            // Call onImmediateScreenEnter for each tile in the new view interval that is not in the old view interval.
            for (int i = newValue.getFirstIndex(); i <= newValue.getLastIndex(); i++)
            {
                lastWindowIndexes.remove(i);
                _lastVisibleWindowSet.add(i);
                // Example: old 2..4 and new 3..5 enter tile 5 only. Tile 2 then exits if it was in
                // the last window set.
                if (!oldRange.contains(i))
                {
                    // Not in old range, call onImmediateScreenEnter.
                    if (i < _tileStatus.length)
                    {
                        Tile tile = _tileStatus[i].tile;
                        if (_tileStatus[i].getLoadState() != FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS)
                        {
                            createAndPlaceTile(_tileStatus[i]);
                        }
                        tileImmediateScreenEnter(tile);
                    }
                }
            }

            for (Integer tileIndex : lastWindowIndexes)
            {
                // Tiles past the end are skipped. Tiles that were never loaded get no exit call.
                if (tileIndex < _tileStatus.length)
                {
                    Tile tile = _tileStatus[tileIndex].tile;
                    if (_tileStatus[tileIndex].getLoadState() != FixedLayoutTileHelper.TileLoadState.NONE)
                    {
                        tileImmediateScreenExit(tile);
                    }
                }
            }
        }
        // else we don't enter or exit anything since the objects were never initialized.
    }


    /**
     * Creates and places overlays for a specific tile, starting with the last overlay.
     * @param tile The tile which is being added and needs its overlays placed
     */
    private void createAndPlaceTileOverlays(Tile tile)
    {
        // place the tile's overlays in reverse order
        int zLevel = -1;
        // The last overlay goes on top. Each earlier one is inserted at the index of the one
        // placed before it, pushing that one up. For overlays A, B, C this stacks A below B below
        // C.
        for (ListIterator<Overlay> ito = tile.overlays.listIterator(tile.overlays.size()); ito.hasPrevious(); )
        {
            Overlay overlay = ito.previous();
            int newZLevel = createAndPlaceOverlay(overlay, zLevel);
            // A failed overlay returns -1 and does not reset the running z level.
            if (newZLevel != -1)
            {
                // use the z level of the placed overlay for the next one
                zLevel = newZLevel;
            }
        }
    }

    /**
     * Creates the assets and overlays for the tile and marks them as loaded in the tile status.
     * Does nothing unless the tile is currently unloaded.
     * @param status The tile status to create and place the instance into.
     */
    private void createAndPlaceTile(FixedLayoutTileHelper status)
    {
        switch (status.getLoadState())
        {
            case NONE:
                // The load state is set even when the factory returned no asset or overlay.
                // Creation is not retried until an exit far resets the state to NONE.
                createAndPlaceTileAsset(_article, status, true);

                createAndPlaceTileOverlays(status.tile);

                status.setLoadState(FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS);
                break;

            default:
                break;
        }
    }

    /**
     * Enables the in-view state for an image tile.
     * @param status Tile status.
     */
    private void setTileInView(FixedLayoutTileHelper status)
    {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) InView: %s", _article.getId(), status.tile.index, status.tile.content.uri);
        IContent content = _assetViews.get(status.tile);
        if (content != null)
        {
            content.getLifecycleDelegate().onInView();
        }

        // Get the views for each overlay and set in-view state.
        for (Overlay overlay : status.tile.overlays)
        {
            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);

            // A shared overlay already handled this round is skipped only if it is in view.
            // Otherwise it is promoted, so in view wins over near or far.
            if (_previouslyLoadedOverlays.contains(overlay) && overlayViewRef != null && overlayViewRef.content != null)
            {
                // This overlay has already been processed in this round of updating the lifecycle.
                // If it is already in view, there is nothing more to do.
                if (overlayViewRef.content.getLifecycleDelegate().getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW)
                {
                    continue;
                }
            }

            if (overlayViewRef != null && overlayViewRef.content != null)
            {
                overlayViewRef.content.getLifecycleDelegate().onInView();
            }

            // Mark the overlay as processed in this round.
            _previouslyLoadedOverlays.add(overlay);
        }

        // The ready handler is registered after the state change. It is created once per loaded
        // tile.
        registerReadyListeners(status.tile);
    }

    /**
     * Enables the near state for an image tile.
     *
     * @param status Tile status.
     * @param location The window location of the tile
     */
    private void setTileNear(FixedLayoutTileHelper status, final WindowLocation location)
    {
        int subLocation = location.getSubPriorityWithinWindow();
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) %s: %s (%d)", _article.getId(), status.tile.index, location, status.tile.content.uri, subLocation);
        IContent content = _assetViews.get(status.tile);
        if (content != null)
        {
            content.getLifecycleDelegate().onNear(subLocation, location);
        }

        for (Overlay overlay : status.tile.overlays)
        {
            // A shared overlay already handled this round keeps its state, so a near tile never
            // demotes an overlay that another tile put in view.
            if (_previouslyLoadedOverlays.contains(overlay))
            {
                // This overlay has already been processed in this round of updating the lifecycle.
                continue;
            }

            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            if (overlayViewRef != null)
            {
                overlayViewRef.content.getLifecycleDelegate().onNear(subLocation, location);
            }

            // Mark the overlay as processed in this round.
            _previouslyLoadedOverlays.add(overlay);
        }

        registerReadyListeners(status.tile);
    }

    /**
     * Enables the far state for an image tile.
     *
     * @param status Tile status.
     * @param location The window location of the tile
     */
    private void setTileFar(FixedLayoutTileHelper status, final WindowLocation location)
    {
        int subLocation = location.getSubPriorityWithinWindow();
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) %s: %s (%d)", _article.getId(), status.tile.index, location, status.tile.content.uri, subLocation);
        IContent content = _assetViews.get(status.tile);
        if (content != null)
        {
            content.getLifecycleDelegate().onFar(subLocation, location);
        }

        for (Overlay overlay : status.tile.overlays)
        {
            // As with near, a shared overlay already handled this round is not demoted to far.
            if (_previouslyLoadedOverlays.contains(overlay))
            {
                // This overlay has already been processed in this round of updating the lifecycle.
                continue;
            }

            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            if (overlayViewRef != null)
            {
                overlayViewRef.content.getLifecycleDelegate().onFar(subLocation, location);
            }

            // Mark the overlay as processed in this round.
            _previouslyLoadedOverlays.add(overlay);
        }

        registerReadyListeners(status.tile);
    }

    /**
     * Enables the exitFar state for an image tile.
     *
     * @param status Tile status.
     */
    private void setTileExitFar(FixedLayoutTileHelper status)
    {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ExitFar: %s", _article.getId(), status.tile.index, status.tile.content.uri);
        // Only unload the tile if it has been loaded.
        if(_assetViews.containsKey(status.tile))
        {
            // Ready listeners are disabled before the views they watch are removed.
            unregisterReadyListeners(status.tile);

            removeAndUnloadTileAsset(status.tile);

            for (Overlay overlay : status.tile.overlays)
            {
                // Shared overlays lose one reference per exiting tile and are removed only with
                // their last tile.
                removeAndUnloadOverlay(overlay);
            }

            status.setLoadState(FixedLayoutTileHelper.TileLoadState.NONE);
        }
    }

    /**
     * Signals onImmediateScreenEnter to the tile asset and overlays if they implement the interface.
     *
     * @param tile The tile to inform.
     */
    private void tileImmediateScreenEnter(Tile tile)
    {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ImmediateEnter: %s", _article.getName(), tile.index, tile.content.uri);

        // Call EnterScreen on the asset view if we created one.
        IContent content = _assetViews.get(tile);
        if (null != content)
        {
            if (content instanceof OnImmediateScreenChangeListener)
            {
                ((OnImmediateScreenChangeListener) content).onImmediateScreenEnter();
            }
        }

        // Call EnterScreen on any overlay views we created.
        for (Overlay overlay : tile.overlays)
        {
            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            if (null != overlayViewRef && overlayViewRef.content instanceof OnImmediateScreenChangeListener)
            {
                ((OnImmediateScreenChangeListener)overlayViewRef.content).onImmediateScreenEnter();
            }
        }
    }

    /**
     * Signals onImmediateScreenExit to the tile asset and overlays if they implement the interface.
     *
     * @param tile The tile to inform.
     */
    private void tileImmediateScreenExit(Tile tile)
    {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ImmediateExit: %s", _article.getName(), tile.index, tile.content.uri);

        // Call ExitScreen on the asset view if we created one.
        IContent content = _assetViews.get(tile);
        if (null != content)
        {
            if (content instanceof OnImmediateScreenChangeListener)
            {
                ((OnImmediateScreenChangeListener) content).onImmediateScreenExit();
            }
        }

        // Call ExitScreen on any overlay views we created.
        for (Overlay overlay : tile.overlays)
        {
            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            if (null != overlayViewRef && overlayViewRef.content instanceof OnImmediateScreenChangeListener)
            {
                ((OnImmediateScreenChangeListener)overlayViewRef.content).onImmediateScreenExit();
            }
        }
    }

    /**
     * Unloads every loaded tile and removes its views, then clears any remaining stale state.
     */
    void unloadAndRemoveAllTiles()
    {
        _previouslyLoadedOverlays.clear();

        // The keys are copied because setTileExitFar removes entries from _assetViews during the
        // loop.
        Tile[] guardedTiles = new Tile[_assetViews.size()];
        _assetViews.keySet().toArray(guardedTiles);

        for (Tile guarded : guardedTiles)
        {
            setTileExitFar(_tileStatus[guarded.index]);
        }

        // Anything left after every loaded tile has exited is logged and discarded, so no view or
        // handler outlives the controller.
        if (!_assetViews.isEmpty() || !_overlayViews.isEmpty() || !_contentReadyHandlers.isEmpty() || !_visibleTiles.isEmpty())
        {
            // Stale data is still around for content we think we aren't managing.
            // Let's get it out of memory.
            DpsLog.e(DpsLogCategory.ARTICLE_CONTROLLER, "Article controller failed to cleanup and remove all content. %s - %d/%d/%d/%d",
                    _article.getId(), _assetViews.size(), _overlayViews.size(), _contentReadyHandlers.size(), _visibleTiles.size());
            _assetViews.clear();
            _overlayViews.clear();
            for (ContentReadyHandler handler : _contentReadyHandlers.values())
            {
                // Leftover handlers are disabled before being dropped.
                handler.setEnabled(false);
            }
            _contentReadyHandlers.clear();
            _visibleTiles.clear();
        }
    }

    /**
     * If the asset is not already loaded in, creates it for the given tile and adds it to the scrollview.
     * Creates the view using an instance of {@link ContentFactory}.
     *
     * @param article The article that we are processing content for.
     * @param status The tile helper status.
     * @param foregroundViewEnabled Whether or not the foreground of the asset should be enabled.
     */
    private void createAndPlaceTileAsset(Article article, FixedLayoutTileHelper status, boolean foregroundViewEnabled)
    {
        Tile tile = status.tile;
        if (!_assetViews.containsKey(tile))
        {
            // A null result is still stored, so the tile counts as loaded and is not rebuilt until
            // it exits far.
            CrossfadeView content = _contentFactory.contentForTile(_collectionContext, article, tile, _anchorScale);
            _assetViews.put(tile, content);
            if (null != content)
            {
                // add non-visibility to the content
                content.getLifecycleDelegate().addVisibilityBlocker(this);

                content.setForegroundEnabled(foregroundViewEnabled);

                DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "ARTICLE: %s LOADING TILE ASSET: %s", _article.getId(), tile.content.uri);

                View view = content.getView();
                // Page numbers are one-based. Tile index 2 is described as the title, a comma, the
                // page word and "3", or without the title when it is empty.
                int pageNumber = tile.index + 1;
                String pageWord = _collectionContext.getActivity().getString(R.string.accessibilityPage);
                String articleTitle = _article.getTitle();
                String description;
                if (null != articleTitle && !articleTitle.isEmpty())
                {
                    description = articleTitle + ", " + pageWord + " " + Integer.toString(pageNumber);
                }
                else
                {
                    description = pageWord + " " + Integer.toString(pageNumber);
                }
                view.setContentDescription(description);

                // Add the view at the bottom of the scroll view content.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tile.bounds.width(), tile.bounds.height());
                params.leftMargin = tile.bounds.left;
                params.topMargin = tile.bounds.top;
                // Index 0 places the asset below every existing child, so overlays stay on top.
                _scrollView.addView(view, 0, params);

                // If we were in focus, but suddenly now have created a view, we need to tell them they are "in focus".
                if (_distanceFromFocusArticle == 0)
                {
                    // A view created while the article is already focused missed the focus
                    // notification and is focused here.
                    if (!content.getLifecycleDelegate().isFocused())
                    {
                        content.getLifecycleDelegate().onFocus();
                    }
                }
            }
        }
    }

    /**
     * Removes and unloads the asset for the given tile view from
     * memory (and the scroll view).
     *
     * @param tile The tile that we are processing content for.
     */
    private void removeAndUnloadTileAsset(Tile tile)
    {
        // Only try to remove the tile when its view has been created.
        if (_assetViews.containsKey(tile))
        {
            DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "ARTICLE: %s UNLOADING TILE ASSET: %s", _article.getId(), tile.content.uri);

            // remove content from screen
            IContent content = _assetViews.get(tile);
            if (null != content)
            {
                _scrollView.removeView(content.getView());
                // The view is removed before onExitFar, and the map entry is removed even when the
                // stored asset was null.
                content.getLifecycleDelegate().onExitFar();
            }

            // remove content from memory
            _assetViews.remove(tile);
        }
    }

    /**
     * Creates the view for an {@link Overlay} and adds it to the scroll view at the given z level.
     * If the overlay view already exists, its reference count is increased instead.
     *
     * @param overlay
     *            the overlay to construct an overlay view from
     * @param zLevel
     *            the z level at which to place the overlay, -1 for the top
     * @return the zLevel of the overlay view, -1 if no view was created
     */
    private int createAndPlaceOverlay(final Overlay overlay, final int zLevel)
    {
        // -1 means the top of the stack; anything below -1 is rejected.
        if (zLevel < -1)
        {
            throw new IllegalArgumentException("Unsupported z level " + zLevel);
        }

        int resultZLevel = zLevel;

        if (_overlayViews.containsKey(overlay))
        {
            OverlayContentRef ref = _overlayViews.get(overlay);
            // An overlay already placed by another tile gains a reference and keeps its current z
            // position.
            ref.refCount++;
            resultZLevel = _scrollView.getContentView().indexOfChild(ref.content.getView());
        }
        else
        {
            IOverlayView content = _overlayFactory.contentForOverlay(_collectionContext, _contentContext, overlay, _anchorScale, this);
            // A missing view or missing bounds stores nothing and returns -1. The next tile that
            // uses this overlay tries to create it again.
            if (null == content)
            {
                // failed to create a valid content object
                resultZLevel = -1;
            }
            else if (overlay.bounds == null)
            {
                DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "Overlay bounds were null for overlay %s", overlay.id);
                resultZLevel = -1;
            }
            else
            {
                View view = content.getView();

                // add non-visibility to the content
                content.getLifecycleDelegate().addVisibilityBlocker(this);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(overlay.bounds.width(), overlay.bounds.height());

                layoutParams.leftMargin = overlay.bounds.left;
                layoutParams.topMargin = overlay.bounds.top;
                view.setLayoutParams(layoutParams);

                // get the top of the overlay stack
                if (resultZLevel == -1)
                {
                    // The top of the stack is the current child count.
                    resultZLevel = _scrollView.getContentView().getChildCount();
                }

                // Add the overlay view to the content where all the tiles are
                // located.
                _scrollView.addView(view, resultZLevel);

                // If we were in focus, but suddenly now have created a view, we need to tell them they are "in focus".
                if (_distanceFromFocusArticle == 0)
                {
                    // A view created while the article is already focused missed the focus
                    // notification and is focused here.
                    if (!content.getLifecycleDelegate().isFocused())
                    {
                        content.getLifecycleDelegate().onFocus();
                    }
                }

                // The reference count starts at 1 for the tile that created the view.
                OverlayContentRef ref = new OverlayContentRef(content);
                _overlayViews.put(overlay, ref);
            }
        }

        return resultZLevel;
    }
    /**
     * Releases one reference to the overlay view and removes the view once
     * it is no longer used.
     *
     * @param overlay
     *            the overlay that the view we want to destroy was constructed
     *            from
     */
    private void removeAndUnloadOverlay(final Overlay overlay)
    {
        if (_overlayViews.containsKey(overlay))
        {
            OverlayContentRef overlayContentRef = _overlayViews.get(overlay);
            // Example: an overlay shared by 2 tiles drops from 2 to 1 when one tile exits and
            // stays on screen. It is removed at 0.
            overlayContentRef.refCount--;
            if (overlayContentRef.refCount < 1)
            {
                IOverlayView content = overlayContentRef.content;
                _scrollView.removeView(content.getView());
                _overlayViews.remove(overlay);
                content.getLifecycleDelegate().onExitFar();
            }
        }
    }

    /**
     * Helper method to register content ready listeners for the specified tile.
     * @param tile The tile to register listeners for.
     */
    private void registerReadyListeners(Tile tile)
    {
        // One handler per tile. It watches the asset and overlay views that exist at registration
        // time and waits for the FULL ready state.
        if (!_contentReadyHandlers.containsKey(tile))
        {
            IContent tileContent = _assetViews.get(tile);
            List<IContent> contentList = new ArrayList<IContent>();
            if (tileContent != null)
            {
                contentList.add(tileContent);
            }
            for (Overlay overlay : tile.overlays)
            {
                OverlayContentRef ref = _overlayViews.get(overlay);
                if (ref != null)
                {
                    contentList.add(ref.content);
                }
            }
            ContentReadyHandler.ContentReadyListener listener = new ContentReadyHandler.ContentReadyListener(){
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onShowContent(final Object key)
                {
                    Tile tile = (Tile) key;
                    // The listener captured the asset at registration time. Overlays are looked up
                    // again in showContent and hideContent.
                    showContent(tile, tileContent);
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onHideContent(final Object key)
                {
                    Tile tile = (Tile) key;
                    hideContent(tile, tileContent);
                }
            };
            ContentReadyHandler handler = new ContentReadyHandler(tile, contentList, listener,
                    IContentLifecycle.ReadyState.FULL, _threadUtils);
            _contentReadyHandlers.put(tile, handler);
        }
    }

    /**
     * Helper method to unregister content ready listeners for the specified tile.
     * @param tile The tile to unregister listeners for.
     */
    private void unregisterReadyListeners(Tile tile)
    {
        ContentReadyHandler handler = _contentReadyHandlers.remove(tile);
        if (handler != null)
        {
            handler.setEnabled(false);
        }
        // The tile is dropped from _visibleTiles so that a reloaded tile passes through
        // showContent again.
        _visibleTiles.remove(tile);
    }

    /**
     * Transition the specified tile content into a visible state.
     * @param tile The tile to transition.
     * @param tileContent the IContent controlling the tile content.
     */
    private void showContent(Tile tile, IContent tileContent)
    {
        // Repeated ready callbacks for a tile that is already shown do nothing.
        if (!_visibleTiles.contains(tile))
        {
            DpsLog.v(DpsLogCategory.ARTICLE_CONTROLLER, "showContent: tile=%d", tile.index);
            _visibleTiles.add(tile);

            // make the content visible
            if (tileContent != null)
            {
                tileContent.getLifecycleDelegate().removeVisibilityBlocker(this);
            }
            for (Overlay overlay : tile.overlays)
            {
                OverlayContentRef ref = _overlayViews.get(overlay);
                if (ref != null && ref.content != null)
                {
                    ref.content.getLifecycleDelegate().removeVisibilityBlocker(this);
                }
            }

            // update index visibilities
            setReadyToDisplay(true);
        }
    }

    /**
     * Transition the specified tile content into an invisible state.
     * @param tile The tile to transition.
     * @param tileContent the IContent controlling the tile content.
     */
    private void hideContent(Tile tile, IContent tileContent)
    {
        // Repeated hide callbacks for a tile that is already hidden do nothing.
        if (_visibleTiles.contains(tile))
        {
            DpsLog.v(DpsLogCategory.ARTICLE_CONTROLLER, "hideContent: tile=%d, article=%d", tile.index, _article.getId());
            _visibleTiles.remove(tile);

            // make the content invisible
            if (tileContent != null)
            {
                tileContent.getLifecycleDelegate().addVisibilityBlocker(this);
            }
            for (Overlay overlay : tile.overlays)
            {
                OverlayContentRef contentRef = _overlayViews.get(overlay);
                // Only overlays used by this tile alone are hidden, so a shared overlay stays
                // visible for the other tiles.
                if ((contentRef != null) && (contentRef.content != null) && (contentRef.refCount == 1))
                {
                    contentRef.content.getLifecycleDelegate().addVisibilityBlocker(this);
                }
            }
        }
    }

    /**
     * Get the content view that will be used to contain content.
     */
    @Override
    public View getView()
    {
        return _scrollView;
    }

    /**
     * Stores data for an overlay, or removes it if the data is null.
     *
     * @param key
     *            the overlay for which to store the data
     * @param data
     *            the data to store
     */
    @Override
    public void storeDataForOverlay(final Overlay key, final Object data)
    {
        // Storing null removes the entry, so retrieveDataForOverlay returns null both for unknown
        // overlays and for cleared data.
        if (data != null)
        {
            _overlayDataStore.put(key, data);
        }
        else
        {
            _overlayDataStore.remove(key);
        }
    }

    /**
     * Method that returns overlay data for a specific key.
     *
     * @param key
     *            the overlay whose data is requested
     * @return an object that represents the overlay data
     */
    @Override
    public Object retrieveDataForOverlay(final Overlay key)
    {
        return _overlayDataStore.get(key);
    }

    /**
     * Object used to hold references to IOverlayView content as well as the number
     * of times that the single instance of one is used in this ViewController.
     *
     */
    private static final class OverlayContentRef
    {
        /**
         * Number of tiles which use this content.
         */
        public int refCount = 1;
        /**
         * The content view.
         */
        public final IOverlayView content;

        /**
         * Creates a new reference holder.
         * @param content Content reference.
         */
        OverlayContentRef(IOverlayView content)
        {
            this.content = content;
        }
    }
}
