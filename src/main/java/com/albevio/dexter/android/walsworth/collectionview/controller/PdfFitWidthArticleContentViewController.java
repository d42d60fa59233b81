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
import com.albevio.dexter.android.walsworth.articlemodel.PdfAsset;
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
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Controls an article whose PDF pages are shown at the width of the screen, one below the other,
 * and scrolled vertically. Each page is cut into windows no taller than the screen; a window is
 * one content view (a sub-page region of the page), so only the windows near the viewport are
 * rendered and kept in memory. Links on the pages are handled by the page views, through the
 * NavigationController.
 */
public class PdfFitWidthArticleContentViewController extends AbstractArticleContentViewController implements ScrollView2D.ScrollListener
{
    /**
     * One window of a page: where it lies in the scrollable content (article units) and which
     * region of the page it shows (page units, as the PDF renderer takes them).
     */
    static final class PdfWindow
    {
        /** Index among all the windows of the article. */
        final int index;
        /** The page the window belongs to. */
        final Tile tile;
        /** Bounds in the scrollable content, in article units. */
        final Rect bounds;
        /** The sub-page region shown, in page units; null for a page that is not a PDF page. */
        final Rect pageRegion;

        CrossfadeView content = null;
        boolean loaded = false;
        boolean shown = false;
        ContentReadyHandler readyHandler = null;

        PdfWindow(int index, Tile tile, Rect bounds, Rect pageRegion)
        {
            this.index = index;
            this.tile = tile;
            this.bounds = bounds;
            this.pageRegion = pageRegion;
        }
    }

    /**
     * Cuts the pages into windows of at most windowHeight article units, from the top of each
     * page. A page of 2500 units with windows of 1000 gives windows of 1000, 1000 and 500. The page
     * region of each window is its part of the page in page units: a 1000-unit window of a page
     * laid out 2000 units tall whose PDF page is 800 points tall covers 400 points. A page that is
     * not a PDF page, or a window height below 1, gives one window for the whole page.
     *
     * @param tiles the article's pages, in order
     * @param windowHeight the largest window height, in article units
     * @return the windows of all the pages, in order
     */
    static List<PdfWindow> cutPagesIntoWindows(List<Tile> tiles, int windowHeight)
    {
        List<PdfWindow> windows = new ArrayList<PdfWindow>();
        for (Tile tile : tiles)
        {
            Rect pageBounds = tile.bounds;
            int pageHeight = pageBounds.height();
            boolean isPdfPage = (tile.content instanceof PdfAsset) && (tile.content.size != null) && (pageHeight > 0);
            if (!isPdfPage || windowHeight < 1)
            {
                Rect region = isPdfPage ? new Rect(0, 0, tile.content.size.width, tile.content.size.height) : null;
                windows.add(new PdfWindow(windows.size(), tile, new Rect(pageBounds), region));
                continue;
            }

            Dimension pageSize = tile.content.size;
            // page units per article unit, along the page's height
            float pageUnitsPerArticleUnit = (float) pageSize.height / (float) pageHeight;
            for (int top = 0; top < pageHeight; top += windowHeight)
            {
                int bottom = Math.min(top + windowHeight, pageHeight);
                Rect bounds = new Rect(pageBounds.left, pageBounds.top + top, pageBounds.right, pageBounds.top + bottom);
                Rect region = new Rect(0, Math.round(top * pageUnitsPerArticleUnit),
                        pageSize.width, Math.round(bottom * pageUnitsPerArticleUnit));
                windows.add(new PdfWindow(windows.size(), tile, bounds, region));
            }
        }
        return windows;
    }

    /**
     * The index of the window that holds the content offset y: the first window whose bottom is
     * below y, or the last window for an offset past the end. -1 if there are no windows.
     */
    static int windowIndexAt(List<PdfWindow> windows, int y)
    {
        if (windows.isEmpty())
        {
            return -1;
        }
        for (PdfWindow window : windows)
        {
            if (y < window.bounds.bottom)
            {
                return window.index;
            }
        }
        return windows.size() - 1;
    }

    private ScrollView2D _scrollView = null;

    private final Article _article;
    private final DynamicContentContext _contentContext;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;

    private int _distanceFromFocusArticle = Integer.MAX_VALUE;

    /** The article's windows, cut for the current screen size. */
    private List<PdfWindow> _windows = Collections.emptyList();
    /** The window height the windows were cut for, in article units. */
    private int _windowHeight = 0;
    /** First and last visible windows, [-1, -1] until known. */
    private final int[] _visibleWindowRange = new int[] {-1, -1};
    /** First and last windows the memory manager granted, [first, last]. */
    private final int[] _windowRange = new int[] {-1, -1};
    private WindowSize _windowSize = null;

    private Dimension _maxDimension = Dimension.NULL;
    /** Article units to screen pixels: the screen's width over the article's width. */
    private float _anchorScale = 1.0F;

    @Inject ViewFactory _viewFactory;
    @Inject ContentFactory _contentFactory;
    @Inject MemoryManager _memoryManager;
    @Inject ThreadUtils _threadUtils;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject ChromeCustomization _chromeCustomization;

    private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void data)
        {
            if (_distanceFromFocusArticle == 0)
            {
                onFocus();
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> changes)
        {
            for (PropertyChange<CollectionElement> change : changes)
            {
                if ("scrollPosition".equals(change.getPropertyName()))
                {
                    NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor) change.getOrigin();
                    // Our own scrolling is already where the position says; only moves from
                    // elsewhere (links, back navigation, restore) scroll the view.
                    if (desc == null || desc.caller != PdfFitWidthArticleContentViewController.this)
                    {
                        if (_scrollView != null)
                        {
                            _scrollView.finishAnimation();
                        }
                        scrollToCurrentPosition();
                    }
                    updateVisibleWindows(_articleViewUtils.calculateArticleOffset(_contentContext.getCollectionElement(), _article, 0));
                }
            }
        }
    };

    public PdfFitWidthArticleContentViewController(CollectionContext collectionContext, DynamicContentContext contentContext,
            int distanceFromFocusArticle, SignalFactory signalFactory, CollectionEvents collectionEvents, ArticleEvents articleEvents)
    {
        super(collectionContext, signalFactory);
        if ((null == collectionContext) || (null == contentContext))
        {
            throw new IllegalArgumentException("Context must not be null");
        }

        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentContext = contentContext;
        _article = (Article) contentContext.getDynamicContent();
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = (distanceFromFocusArticle == 0);

        _scrollView = _viewFactory.createScrollView(collectionContext.getActivity());
        _scrollView.addScrollListener(this);
        boolean enableScaling = _chromeCustomization.shouldEnablePinchZoom(ChromeCustomization.PinchZoomArticleType.PDF);
        _scrollView.setScalingEnabled(enableScaling);
        _scrollView.setDoubletapEnabled(enableScaling);
        Collection collection = _contentContext.getCollectionElement().getCollection();
        if (null != collection)
        {
            _scrollView.setHorizontalNavigationEnabled(collection.isHorizontalNavigationEnabled());
        }

        _contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);
        _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);

        if (_distanceFromFocusArticle == 0)
        {
            onFocus();
        }
    }

    @Override
    public View getView()
    {
        return _scrollView;
    }

    /**
     * Scales the pages to the width of the space and cuts them into windows of one screen height.
     */
    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex)
    {
        super.setMaxDimensions(maxDimensions, viewableElementIndex);
        if (maxDimensions == null || maxDimensions.equals(_maxDimension))
        {
            return;
        }
        _maxDimension = maxDimensions;

        Dimension articleDimensions = _article.getDimensions();
        _anchorScale = (float) maxDimensions.width / (float) articleDimensions.width;
        // Read before the scroll view changes: resizing it may scroll it, which stores a position.
        int offset = _articleViewUtils.calculateArticleOffset(_contentContext.getCollectionElement(), _article, 0);

        // The windows change with the screen: drop the old ones before cutting again.
        unloadAllWindows();
        _windowHeight = Math.max(1, (int) Math.ceil(maxDimensions.height / _anchorScale));
        _windows = cutPagesIntoWindows(_article.getTiles(), _windowHeight);
        _visibleWindowRange[0] = -1;
        _visibleWindowRange[1] = -1;

        int contentHeight = _windows.isEmpty() ? 0 : _windows.get(_windows.size() - 1).bounds.bottom;
        _scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.NONE);
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, articleDimensions.width, 1.0F,
                _windowHeight, (float) contentHeight / (float) _windowHeight, false);
        _scrollView.setVerticalScrollBarEnabled(true);
        _scrollView.setHorizontalScrollBarEnabled(false);
        _scrollView.setLayoutParams(new FrameLayout.LayoutParams(maxDimensions.width, maxDimensions.height, Gravity.CENTER));
        _scrollView.setScalingFactor(_anchorScale, _anchorScale, new Rect(0, 0, maxDimensions.width, maxDimensions.height), true);

        _scrollView.scrollToScaledPosition(0, offset, false, true);
        updateVisibleWindows(offset);

        if (_windows.isEmpty())
        {
            // nothing to wait for
            setReadyToDisplay(true);
        }
        _memoryManager.onLifecycleWindowsInvalidated();
    }

    @Override
    public void setDistanceFromFocusArticle(int distance, boolean visibleToUser)
    {
        if (((_distanceFromFocusArticle == 0) && (distance != 0)) || (_visibleToUser && !visibleToUser))
        {
            onUnfocus();
        }
        if (((_distanceFromFocusArticle != distance) && (distance == 0)) || (!_visibleToUser && visibleToUser))
        {
            onFocus();
            for (PdfWindow window : _windows)
            {
                if (window.content != null)
                {
                    window.content.getLifecycleDelegate().onFocus();
                }
            }
        }
        _distanceFromFocusArticle = distance;
        setImmediateVisibility(visibleToUser);
    }

    @Override
    public void setFragmentAdded(boolean isFragmentAdded)
    {
        if (_isFragmentAdded && !isFragmentAdded && _distanceFromFocusArticle == 0 && _visibleToUser)
        {
            onUnfocus();
        }
        super.setFragmentAdded(isFragmentAdded);
    }

    @Override
    public void setImmediateVisibility(boolean visibleToUser)
    {
        if (_visibleToUser != visibleToUser)
        {
            _visibleToUser = visibleToUser;
            for (int i = _visibleWindowRange[0]; i >= 0 && i <= _visibleWindowRange[1] && i < _windows.size(); i++)
            {
                PdfWindow window = _windows.get(i);
                if (visibleToUser)
                {
                    createAndPlaceWindow(window);
                    windowImmediateScreenChange(window, true);
                }
                else if (window.loaded)
                {
                    windowImmediateScreenChange(window, false);
                }
            }
        }
    }

    @Override
    public void onLifecycleUpdateStarting()
    {
        // no shared content between windows
    }

    @Override
    public void updateWindowSize(WindowSize maxSize)
    {
        int focusWindow = Math.max(0, getFocusWindowIndex());
        maxSize.unconsumeAroundVerticalSlice(_windowRange, focusWindow, 0, Math.max(0, _windows.size() - 1));
        _windowSize = maxSize;

        for (PdfWindow window : _windows)
        {
            if (window.loaded && (window.index < _windowRange[0] || window.index > _windowRange[1]))
            {
                unloadWindow(window);
            }
        }
    }

    @Override
    public boolean addMemoryEstimate(WindowLocation location)
    {
        int index = getWindowIndex(location);
        if (index >= 0 && index < _windows.size())
        {
            PdfWindow window = _windows.get(index);
            createAndPlaceWindow(window);
            if (window.content != null)
            {
                IContentLifecycle.LifecycleState state = location.getLifecycleState();
                boolean success = _memoryManager.addContent(window.content, location, state);
                if (!success)
                {
                    _memoryManager.removeContent(window.content, location, state);
                }
                return success;
            }
        }
        return true;
    }

    @Override
    public void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state)
    {
        int index = getWindowIndex(location);
        if (index < 0 || index >= _windows.size())
        {
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "PDF article %s: no window at %s (%s)", _article.getId(), location, state);
            return;
        }
        PdfWindow window = _windows.get(index);

        IContentLifecycle.LifecycleState windowState = state;
        // Every window on screen of the focused article is in view, whatever its location.
        if ((location == WindowLocation.IN_VIEW)
                || ((_distanceFromFocusArticle == 0) && (index >= _visibleWindowRange[0]) && (index <= _visibleWindowRange[1])
                    && (state == IContentLifecycle.LifecycleState.NEAR || state == IContentLifecycle.LifecycleState.FAR)))
        {
            windowState = IContentLifecycle.LifecycleState.IN_VIEW;
        }

        switch (windowState)
        {
            case IN_VIEW:
                createAndPlaceWindow(window);
                if (window.content != null)
                {
                    window.content.getLifecycleDelegate().onInView();
                }
                registerReadyListener(window);
                break;
            case NEAR:
                createAndPlaceWindow(window);
                if (window.content != null)
                {
                    window.content.getLifecycleDelegate().onNear(location.getSubPriorityWithinWindow(), location);
                }
                registerReadyListener(window);
                break;
            case FAR:
                createAndPlaceWindow(window);
                if (window.content != null)
                {
                    window.content.getLifecycleDelegate().onFar(location.getSubPriorityWithinWindow(), location);
                }
                registerReadyListener(window);
                break;
            case OUTSIDE:
            case EXIT_FAR:
                unloadWindow(window);
                break;
            default:
                break;
        }
    }

    @Override
    public void setContentScaleToDefault()
    {
        if (_scrollView != null)
        {
            _scrollView.setScaleToDefault();
        }
    }

    @Override
    public void unloadController()
    {
        _contentContext.getCollectionElement().backgroundPersist();
        _contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);
        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
        if (null != _windowSize)
        {
            _windowSize.setLocationsToDisabled();
        }
        setDistanceFromFocusArticle(Integer.MAX_VALUE, false);
        unloadAllWindows();
        setContentScaleToDefault();
    }

    // Scrolling
    //----------------------------------------------------------------------------------------------

    @Override
    public void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy)
    {
        int[] visible = visibleWindows(y);
        if (visible[0] < 0)
        {
            return;
        }
        int firstPage = _windows.get(visible[0]).tile.index;
        int lastPage = _windows.get(visible[1]).tile.index;

        ArticleScrollPosition scrollPos = getScrollPosition();
        int focusPage = scrollPos.getFocusIndex();
        if ((firstPage >= focusPage) && (lastPage > focusPage))
        {
            focusPage = firstPage;
        }
        else if ((firstPage < focusPage) && (lastPage <= focusPage))
        {
            focusPage = lastPage;
        }

        _contentContext.getCollectionElement().setScrollPosition(
                new ArticleScrollPosition(y, firstPage, lastPage, focusPage),
                new NavigationController.ScrollDescriptor(this, false), false);
        // The page indexes may stay the same while the windows change.
        updateVisibleWindows(y);
    }

    @Override
    public void onScrollEnd(ScrollView2D.Direction x, ScrollView2D.Direction y)
    {
        if ((y == ScrollView2D.Direction.UP) || (y == ScrollView2D.Direction.DOWN))
        {
            _articleEvents.trackScroll(_contentContext.getCollectionElement());
        }
    }

    private ArticleScrollPosition getScrollPosition()
    {
        ArticleScrollPosition scrollPosition = (ArticleScrollPosition) _contentContext.getCollectionElement().getScrollPosition();
        return (null == scrollPosition) ? ArticleScrollPosition.BEGINNING : scrollPosition;
    }

    private void scrollToCurrentPosition()
    {
        int position = _articleViewUtils.calculateArticleOffset(_contentContext.getCollectionElement(), _article, 0);
        _scrollView.scrollToScaledPosition(0, position, false, true);
    }

    /**
     * @return [first, last] windows seen with the viewport's top at y, or [-1, -1]
     */
    private int[] visibleWindows(int y)
    {
        int first = windowIndexAt(_windows, Math.max(0, y));
        int last = windowIndexAt(_windows, Math.max(0, y) + Math.max(1, _windowHeight) - 1);
        return new int[] {first, last};
    }

    /**
     * The window the memory manager centres on: the one at the top of the viewport.
     */
    private int getFocusWindowIndex()
    {
        int[] visible = visibleWindows(_articleViewUtils.calculateArticleOffset(_contentContext.getCollectionElement(), _article, 0));
        return visible[0];
    }

    /**
     * Records the windows now on screen; windows that come on or go off are told so, and the
     * memory manager is asked for a new pass centred on the new focus window.
     */
    private void updateVisibleWindows(int y)
    {
        int[] visible = visibleWindows(y);
        if (visible[0] == _visibleWindowRange[0] && visible[1] == _visibleWindowRange[1])
        {
            return;
        }
        int oldFirst = _visibleWindowRange[0];
        int oldLast = _visibleWindowRange[1];
        _visibleWindowRange[0] = visible[0];
        _visibleWindowRange[1] = visible[1];

        if (_visibleToUser)
        {
            for (int i = visible[0]; i >= 0 && i <= visible[1]; i++)
            {
                if (oldFirst < 0 || i < oldFirst || i > oldLast)
                {
                    PdfWindow window = _windows.get(i);
                    createAndPlaceWindow(window);
                    windowImmediateScreenChange(window, true);
                }
            }
            for (int i = oldFirst; i >= 0 && i <= oldLast && i < _windows.size(); i++)
            {
                if (i < visible[0] || i > visible[1])
                {
                    PdfWindow window = _windows.get(i);
                    if (window.loaded)
                    {
                        windowImmediateScreenChange(window, false);
                    }
                }
            }
        }
        if (oldFirst != visible[0])
        {
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    /**
     * Maps a window location to a window index, as an offset from the focus window along the
     * vertical slice. Horizontal locations map only when they are the window's centre.
     */
    private int getWindowIndex(WindowLocation location)
    {
        if (_windowSize == null)
        {
            return -1;
        }
        int focusWindow = getFocusWindowIndex();
        WindowLocation centerLocation = _windowSize.getCenterLocation();
        switch (location)
        {
            case IN_VIEW:
                return focusWindow;
            case NEAR_RIGHT:
            case NEAR_LEFT:
            case FAR_RIGHT:
            case FAR_LEFT:
                return (centerLocation == location) ? focusWindow : -1;
            case NEAR_DOWN:
            case NEAR_UP:
            case FAR_DOWN:
            case FAR_UP:
                return focusWindow + location.getDistanceFromInView() - centerLocation.getDistanceFromInView();
            default:
                throw new IllegalArgumentException("Unhandled window location " + location);
        }
    }

    // Windows
    //----------------------------------------------------------------------------------------------

    private void createAndPlaceWindow(PdfWindow window)
    {
        if (window.loaded)
        {
            return;
        }
        window.loaded = true;
        window.content = _contentFactory.contentForTile(_collectionContext, _article, window.tile, window.index, window.pageRegion, _anchorScale);
        if (window.content == null)
        {
            return;
        }
        DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "ARTICLE: %s LOADING PDF WINDOW %d (page %d, region %s)", _article.getId(), window.index, window.tile.index, window.pageRegion);
        window.content.getLifecycleDelegate().addVisibilityBlocker(this);
        window.content.setForegroundEnabled(true);

        View view = window.content.getView();
        String pageWord = _collectionContext.getActivity().getString(R.string.accessibilityPage);
        String title = _article.getTitle();
        String pageNumber = Integer.toString(window.tile.index + 1);
        view.setContentDescription((null != title && !title.isEmpty()) ? title + ", " + pageWord + " " + pageNumber : pageWord + " " + pageNumber);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(window.bounds.width(), window.bounds.height());
        params.leftMargin = window.bounds.left;
        params.topMargin = window.bounds.top;
        _scrollView.addView(view, 0, params);

        if (_distanceFromFocusArticle == 0 && !window.content.getLifecycleDelegate().isFocused())
        {
            window.content.getLifecycleDelegate().onFocus();
        }
    }

    private void unloadWindow(PdfWindow window)
    {
        if (!window.loaded)
        {
            return;
        }
        if (window.readyHandler != null)
        {
            window.readyHandler.setEnabled(false);
            window.readyHandler = null;
        }
        if (window.content != null)
        {
            DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "ARTICLE: %s UNLOADING PDF WINDOW %d", _article.getId(), window.index);
            _scrollView.removeView(window.content.getView());
            window.content.getLifecycleDelegate().onExitFar();
        }
        window.content = null;
        window.shown = false;
        window.loaded = false;
    }

    private void unloadAllWindows()
    {
        for (PdfWindow window : _windows)
        {
            unloadWindow(window);
        }
    }

    /**
     * Shows the window once its content is fully rendered, and marks the article ready.
     */
    private void registerReadyListener(final PdfWindow window)
    {
        if (window.readyHandler != null || window.content == null)
        {
            return;
        }
        List<IContent> contentList = new ArrayList<IContent>();
        contentList.add(window.content);
        window.readyHandler = new ContentReadyHandler(window, contentList, new ContentReadyHandler.ContentReadyListener()
        {
            @Override
            public void onShowContent(Object key)
            {
                if (!window.shown && window.content != null)
                {
                    window.shown = true;
                    window.content.getLifecycleDelegate().removeVisibilityBlocker(PdfFitWidthArticleContentViewController.this);
                    setReadyToDisplay(true);
                }
            }

            @Override
            public void onHideContent(Object key)
            {
                if (window.shown && window.content != null)
                {
                    window.shown = false;
                    window.content.getLifecycleDelegate().addVisibilityBlocker(PdfFitWidthArticleContentViewController.this);
                }
            }
        }, IContentLifecycle.ReadyState.FULL, _threadUtils);
    }

    private void windowImmediateScreenChange(PdfWindow window, boolean enter)
    {
        // A PDF window's background is the same PDF region, which renders only off the main
        // thread (PdfAssetRenderer); such windows load through their lifecycle instead.
        if (window.pageRegion == null && window.content instanceof OnImmediateScreenChangeListener)
        {
            if (enter)
            {
                ((OnImmediateScreenChangeListener) window.content).onImmediateScreenEnter();
            }
            else
            {
                ((OnImmediateScreenChangeListener) window.content).onImmediateScreenExit();
            }
        }
    }

    // Focus
    //----------------------------------------------------------------------------------------------

    private void onFocus()
    {
        CollectionElement parentCE = _collectionContext.getCollectionElement();
        if (null != parentCE)
        {
            _collectionEvents.trackOpen(parentCE, _collectionContext);
        }
        _articleEvents.trackView(_contentContext.getCollectionElement());
    }

    private void onUnfocus()
    {
        for (PdfWindow window : _windows)
        {
            if (window.content != null)
            {
                window.content.getLifecycleDelegate().onUnfocus();
            }
        }
        _contentContext.getCollectionElement().backgroundPersist();
    }
}
