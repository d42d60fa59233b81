/*
 * Turns navto and goto URIs, back presses and home requests into scroll-position changes or new
 * collection views for one CollectionContext. The URI handlers parse the URI and resolve names
 * against the viewable elements of the current CollectionScrollPosition. They then either move
 * focus inside the current collection, pushing the old focus onto the BackStackManager first, or
 * build a LoadAt that the activity receives on the UI thread through ThreadUtils. The constructor
 * injects dependencies from the application graph, and postConstruct must supply the context once
 * before any handler runs. ScrollDescriptor tags each scroll change with its caller and animation
 * flag.
 */
package com.albevio.dexter.android.walsworth.collectionview.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.analytics.BannerEvents;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.library.settings.SettingsActivity;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.ArticleScrollPosition;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.CollectionScrollPosition;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.FilteredPagedChunk;
import com.albevio.dexter.android.walsworth.model.PagedChunk;
import com.albevio.dexter.android.walsworth.model.ScrollPosition;
import com.albevio.dexter.android.walsworth.model.Tile;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.operation.refresh.EntityRefreshOperation;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;
import com.albevio.dexter.android.walsworth.utils.UriUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import java.util.List;

import javax.inject.Inject;

/**
 * Forward moves in doNavTo and doNavToCollection push onto the supplied BackStackManager,
 * handleBackNavigation pops from it, and goToHome and clearBackStack empty it.
 */
public class NavigationController {
    private final BackStackManager _backStackManager;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    BannerEvents _bannerEvents;

    /**
     * Stays null until postConstruct. Only the two URI handlers check it through
     * verifyInitialized; every other method dereferences it directly.
     */
    private CollectionContext _context;

    public NavigationController(BackStackManager backStackManager) {
        // Fills the three @Inject fields from the application graph before the back stack is
        // stored.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _backStackManager = backStackManager;
    }

    /**
     * Sets the shared context. May only be called once, with a non-null context.
     */
    public void postConstruct(CollectionContext context) {
        // A null argument or a second call throws, so the context cannot be replaced once it is
        // set.
        if ((context != null) && (_context == null)) {
            _context = context;
        } else {
            throw new IllegalStateException();
        }
    }


    /**
     * Names an end of an article's tile list: FIRST resolves to tile 0 and LAST to tiles.size() -
     * 1.
     */
    public enum ArticleBoundary {
        FIRST,
        LAST;
    }

    public void handleNavToUri(Uri uri) {
        handleNavToUri(uri, null);
    }

    /**
     * Dispatches on authority and path shape. Relative qualifiers move the focus by viewable
     * index. Other URIs become a parent CollectionTarget and/or an inner Target. A target found
     * among the current viewable elements is scrolled to in place; anything else is loaded in a
     * new collection view.
     */
    public void handleNavToUri(Uri uri, View sourceSharedElement) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleNavToUri: %s", uri);

        verifyInitialized();

        // The scheme check ignores case, and a URI with another scheme is only logged.
        if (!"navto".equalsIgnoreCase(uri.getScheme())) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Not a navto: %s", uri);
            return;
        }
        String authority = uri.getAuthority();
        List<String> pathSegments = uri.getPathSegments();

        String queryParamOpenTo = uri.getQueryParameter("openTo");
        Collection.OpenTo openTo = null;

        if (queryParamOpenTo != null) {
            openTo = Collection.OpenTo.parse(queryParamOpenTo);
        }

        String fragment = "0";
        if (uri.getEncodedFragment() != null) {
            fragment = uri.getEncodedFragment();
        }

        if (authority == null) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid NavTo: null authority.");
            return;
        }

        // These four authorities never reach target resolution: only "relative" does anything, and
        // the other three simply return.
        if ("FolioNavigation".equalsIgnoreCase(authority)
            || "relative".equalsIgnoreCase(authority)
            || "ApplicationViewState".equalsIgnoreCase(authority)
            || "DeviceBrowser".equalsIgnoreCase(authority)) {
            if ("relative".equalsIgnoreCase(authority)) {

                DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO ", uri);
                // Relative targets are offsets from the focused viewable index. With focus at 4,
                // "next" asks for index 5 and "previous" for 3. An index with no element is logged
                // by handleNavTo.
                int currentElementIndex = _context.getScrollPositionManager()
                                                  .getScrollPosition().getFocusIndex();

                if (pathSegments.size() != 1) {
                    DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO pathSegments not equals 1", uri, pathSegments.size());
                } else {
                    String pathQualifier = pathSegments.get(0);
                    DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO qualifier [%s]", uri, pathQualifier);
                    if (pathQualifier.equalsIgnoreCase("parent")) {
                        LaunchNavToParentRunnable runnable;
                        runnable = new LaunchNavToParentRunnable(_context);
                        // Parent navigation runs as a runnable posted to the UI thread, because it
                        // drives the activity.
                        _threadUtils.postOnUiThread(runnable, 0, true);
                    } else if (pathQualifier.equalsIgnoreCase("first")) {
                        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_FIRST [%s]", uri, pathQualifier);
                        currentElementIndex = 0;
                        handleNavTo(currentElementIndex, fragment, false);
                    } else if (pathQualifier.equalsIgnoreCase("next")) {
                        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_NEXT [%s]", uri, pathQualifier);
                        currentElementIndex++;
                        handleNavTo(currentElementIndex, fragment, false);
                    } else if (pathQualifier.equalsIgnoreCase("previous")) {
                        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_PREVIOUS [%s]", uri, pathQualifier);
                        currentElementIndex--;
                        handleNavTo(currentElementIndex, fragment, false);
                    } else if (pathQualifier.equalsIgnoreCase("current")) {
                        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_CURRENT [%s]", uri, pathQualifier);
                        // Only "current" passes allowRelativeNavTo as true, so only here can the
                        // fragment be "next" or "previous" to step one tile within the focused
                        // article.
                        handleNavTo(currentElementIndex, fragment, true);
                    } else {
                        DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO unrecognized qualifier", uri, pathQualifier);
                    }
                }
            }
            return;
        }

        LoadAt.CollectionTarget navtoCollection = null;
        LoadAt.Target navto = null;


        if (pathSegments == null || pathSegments.isEmpty()) {
            navto = new LoadAt.ArticleTarget(authority, fragment);
        } else if (pathSegments.size() == 1) {
            if (authority.equalsIgnoreCase("collection")) {
                navtoCollection = new LoadAt.CollectionTarget(pathSegments.get(0), openTo);
            } else if (authority.equalsIgnoreCase("article")) {
                navto = new LoadAt.ArticleTarget(pathSegments.get(0), fragment);
            } else {
                DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
                return;
            }
        } else if (pathSegments.size() == 3) {
            // The parent target never carries openTo; the query value applies only to the inner
            // target.
            navtoCollection = new LoadAt.CollectionTarget(pathSegments.get(0), null);
            if (pathSegments.get(1).equalsIgnoreCase("collection")) {
                navto = new LoadAt.CollectionTarget(pathSegments.get(2), openTo);
            } else if (pathSegments.get(1).equalsIgnoreCase("article")) {
                navto = new LoadAt.ArticleTarget(pathSegments.get(2), fragment);
            } else {
                DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
                return;
            }
        } else {
            DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
            return;
        }

        // This instanceof check is true exactly when a parent collection was parsed, since a null
        // reference fails it.
        if (navtoCollection instanceof LoadAt.CollectionTarget) {
            Collection topContent = _context.getCollection();
            // The parent names the collection already shown, compared ignoring case. With no inner
            // target this acts like a back press; otherwise focus moves only when the target is
            // not already at the focused index.
            if (navtoCollection.name.equalsIgnoreCase(topContent.getName())) {
                if (navto == null) {
                    goToLastSavedPosition();
                } else {
                    CollectionScrollPosition collectionPosition
                        = _context.getScrollPositionManager().getScrollPosition();
                    int currentElementIndex = collectionPosition.getFocusIndex();
                    int targetElementIndex = collectionPosition.getViewablePosition(navto.name);
                    if (targetElementIndex != currentElementIndex) {
                        CollectionElement navtoElement = getCollectionElement(navto);
                        if (navtoElement != null) {
                            handleNavTo(navtoElement, fragment, false);
                        }
                    }
                }
            } else {
                // A different collection is looked up as a sibling among the current viewable
                // elements. It is opened in place only when it is found and has no inner target;
                // every other case loads a new collection view.
                CollectionElement navtoElement = getCollectionElement(navtoCollection);
                if (navtoElement != null && navto == null) {
                    // getCollectionElement returns only elements with Collection content for a
                    // CollectionTarget, so this cast holds.
                    Collection navToCollection = (Collection) navtoElement.getContentElement();
                    // An explicit openTo query wins over the collection's own setting. BROWSE_PAGE
                    // scrolls to the collection as a sibling page, and any other value opens its
                    // content view.
                    if ((openTo == null && navToCollection.getOpenTo() == Collection.OpenTo.BROWSE_PAGE)
                        || (openTo != null && openTo == Collection.OpenTo.BROWSE_PAGE)) {
                        handleNavToSiblingBrowseView(navtoElement);
                    } else {
                        handleNavToCollectionContentView(navtoElement, sourceSharedElement);
                    }
                } else {
                    handleNavToViaNewCollectionFragment(
                        _context.getCollectionElement(), navtoCollection, navto, sourceSharedElement);
                }
            }
        } else {
            // A bare article target is scrolled to if it is viewable here; otherwise a new view
            // loads it with no parent collection target.
            CollectionElement navtoElement = getCollectionElement(navto);
            if (navtoElement != null) {
                handleNavTo(navtoElement, fragment, false);
            } else {
                handleNavToViaNewCollectionFragment(
                    _context.getCollectionElement(), navtoCollection, navto, sourceSharedElement);
            }
        }
    }

    public void handleGoToUri(Uri uri) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleGoToUri: %s", uri);
        verifyInitialized();

        if (!"goto".equalsIgnoreCase(uri.getScheme())) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Not a goto: %s", uri);
            return;
        }

        String authority = uri.getAuthority();
        String path = uri.getPath();

        // Unlike navto, goto matches authority and path case-sensitively through compareTo, and
        // unknown paths do nothing.
        if ("ApplicationViewState".compareTo(authority) == 0) {
            if ("/library".compareTo(path) == 0) {
                goToHome();
            } else if ("/search".compareTo(path) == 0) {
                _context.getHudViewController().openSearchView();
            } else if ("/settings".compareTo(path) == 0) {
                openSettingsActivity();
            } else if ("/share".compareTo(path) == 0) {
                sendShareIntent();
            }

        } else if ("FolioNavigation".compareTo(authority) == 0
                   && "/lastview".compareTo(path) == 0) {
            goToLastSavedPosition();
        } else if ("DeviceBrowser".compareTo(authority) == 0) {
            // The decoded query must begin with "url="; the rest is parsed as a URI and opened
            // with no content context.
            String rawQuery = uri.getQuery();
            if (rawQuery != null && rawQuery.startsWith("url=")) {
                String encodeURL = rawQuery.substring("url=".length());
                if (!Strings.isNullOrEmpty(encodeURL)) {
                    handleUri(null, Uri.parse(encodeURL), false);
                }
            }
        }
    }

    /**
     * With a content context, a banner click is recorded for its element before the URI opens with
     * that context's dynamic content and shared resources; without one, both are passed as null.
     */
    public void handleUri(DynamicContentContext contentContext, Uri uri, boolean forceInAppBrowser) {
        if (contentContext == null) {
            UriUtils.handleUri(null, null, uri, forceInAppBrowser);
        } else {
            _bannerEvents.trackClick(contentContext.getCollectionElement(), contentContext.getCollectionElement());
            UriUtils.handleUri(contentContext.getDynamicContent(), contentContext.getSharedResources() , uri, forceInAppBrowser);
        }
    }

    /**
     * Resolves the boundary to a tile index and skips the update only when focus is already on
     * that tile with no fractional offset. For example, with 10 tiles, LAST gives 9: focus 9 at
     * offset 0.0 is left alone, while focus 9 at offset 0.3 is reset to 9.
     */
    public void setArticlePosition(CollectionElement collectionElement,
                                   ArticleBoundary articleBoundary) {
        if (collectionElement == null) {
            throw new IllegalArgumentException("Null articleElement");
        }

        Article articleElText = (Article) collectionElement.getContentElement();
        List<Tile> tiles = articleElText.getTiles();
        int tilePos;
        if (articleBoundary == ArticleBoundary.FIRST) {
            tilePos = 0;
        } else {
            // An article with no tiles gives -1 here, a value the private overload still accepts.
            tilePos = tiles.size() - 1;
        }

        ArticleScrollPosition currentPosition =
            (ArticleScrollPosition) collectionElement.getScrollPosition();
        // if already exactly at the requested boundary tile, don't set
        if (currentPosition == null ||
            ((currentPosition.getFocusIndex() != tilePos)
            || (currentPosition.getFractionOffset() > 0.0))) {
            setArticlePosition(collectionElement, tilePos, false);
        }
    }

    private void setArticlePosition(CollectionElement collectionElement,
                                    double tilePos, boolean isPercent) {
        // Only non-negative positions or exactly -1.0 are applied; anything else, including a NaN
        // from handleFragment, is only logged.
        if (tilePos >= 0.0 || tilePos == -1.0) {

            boolean forceSignalDispatch;
            ArticleScrollPosition position = new ArticleScrollPosition(tilePos, isPercent);
            // Signals are forced only when the new position differs from the stored one, so
            // re-setting the same position does not re-dispatch.
            if (!position.equals(collectionElement.getScrollPosition())) {
                forceSignalDispatch = true;
            } else {
                forceSignalDispatch = false;
            }

            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "setArticlePosition: position=%s, forceSignalDispatch=%b", position, forceSignalDispatch);
            collectionElement.setScrollPosition(
                    position,
                    new ScrollDescriptor(this, false), forceSignalDispatch);
        } else {
            Article articleText = (Article) collectionElement.getContentElement();
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "setArticlePosition %s, invalid tilePos %f",
                articleText.getContentHref(), tilePos);
        }
    }

    /**
     * Returns true when it restored a position or went home. elementIndex starts at 0, so when
     * focus is already at viewable index 0 neither branch runs, any popped entry is dropped, and
     * the result is false.
     */
    public boolean handleBackNavigation() {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleBackNavigation");
        boolean status = false;
        int elementIndex = 0;
        BackStackManager.BackStackEntry entry = _backStackManager.popFromBackStack();

        CollectionScrollPosition currentPosition = _context.getScrollPositionManager().getScrollPosition();
        int focusIndex = currentPosition.getFocusIndex();
        if ((elementIndex != focusIndex) && (entry == null)) {
            // With an empty back stack, this walks from the filtered chunk to its unfiltered
            // PagedChunk and collection, and goes home only if that collection's name contains
            // "topLevel".
            FilteredPagedChunk chunk = (FilteredPagedChunk) currentPosition.getChunk();
            PagedChunk pagechunk = (PagedChunk) chunk._unfilteredChunk;
            Collection collection = pagechunk._collection;
            String name = collection.getName();
            if (name.contains("topLevel")) {
                goToHome();
                status = true;
            }
        } else if (elementIndex != focusIndex) {
            // pop entries until one points at an element other than the focused one
            do {
                // Resolves each entry's element to a viewable index, by name or by stored index
                // when unnamed. Entries that point at the focused index are discarded and the next
                // one popped. For example, with focus 3 and a stack of [3, 5], the 3 is skipped
                // and 5 restored; the loop ends with a non-focused entry or with a null one when
                // the stack runs out.
                String name = entry.getElement().getContentElement().getName();
                if (name == null) {
                    elementIndex = entry.getElement().getIndex();
                } else {
                    elementIndex = currentPosition.getViewablePosition(name);
                }
                if (elementIndex == focusIndex
                    && ((entry = _backStackManager.popFromBackStack()) != null)) {
                    continue;
                } else {
                    break;
                }
            } while (true);

            if (entry != null) {
                // Restores the article position saved with the entry onto the element at that
                // index, then moves collection focus to the entry's element. All of these changes
                // name the BackStackManager as caller instead of this controller.
                CollectionElement collectionElement = currentPosition.getElementAtViewableIndex(elementIndex);
                ScrollPosition articlePostion = entry.getArticlePosition();
                collectionElement.setScrollPosition(articlePostion,
                                                    new ScrollDescriptor(_backStackManager, false),
                                                    true);
                if (entry.getElement() != null) {
                    _context.getScrollPositionManager().
                        setScrollPosition(entry.getElement(), new ScrollDescriptor(_backStackManager, false), true);
                }
                _context.getScrollPositionManager().
                    setScrollPosition(entry.getElement(), new ScrollDescriptor(_backStackManager, false), true);
                status = true;
            }
        }
        return status;
    }

    public void clearBackStack() {
        _backStackManager.clear();
    }

    private void verifyInitialized() {
        if (_context == null) throw new IllegalStateException(
            "Attempted to use NavigationController before setting the context!");
    }

    /**
     * A public focus move that records the current focus on the back stack and applies no
     * fragment.
     */
    public void navTo(CollectionElement collectionElement, boolean animate) {
        doNavTo(collectionElement, null, false, animate);
    }

    /**
     * Scrolls to a sibling collection as a page in the current view after checking that its
     * viewable index is in range; an unnamed element falls back to its stored index.
     */
    private void handleNavToSiblingBrowseView(CollectionElement collectionElement) {
        int viewableIndex;
        Collection navToCollection = (Collection) collectionElement.getContentElement();
        CollectionScrollPosition collectionPosition = _context.getScrollPositionManager().getScrollPosition();

        String elementName = navToCollection.getName();
        if (elementName == null) {
            viewableIndex = collectionElement.getIndex();
        } else {
            viewableIndex = collectionPosition.getViewablePosition(elementName);
        }

        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,
            "handleNavToSiblingBrowseView: elementName=\"%s\", viewableIndex=%d, navToCollection=\"%s\"",
            elementName, viewableIndex, navToCollection.getName());
        if (viewableIndex >= collectionPosition.getViewableElements().size() || viewableIndex < 0) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER,
                "Invalid navto request - index of element: %d, openTo: %d", viewableIndex);
            return;
        }

        doNavToCollection(collectionElement, false);
    }

    private void handleNavToCollectionContentView(CollectionElement collectionElement,
                                                  View sourceSharedElement) {
        // Runs on the background executor because the runnable may block while it refreshes an
        // empty collection.
        _executor.execute(new NavToCollectionContentViewRunnable(collectionElement,
                                                                 sourceSharedElement));
    }

    /**
     * Loads the target inside the current context's collection. A non-empty find-element href
     * selects LOAD_VIA_FIND_ELEMENT, otherwise LOAD_VIA_LOCAL_CACHE is used. If that element's
     * content is not a Collection, nothing is launched.
     */
    private void handleNavToViaNewCollectionFragment(CollectionElement collectionElement,
                                                     LoadAt.CollectionTarget parentCollectionTarget,
                                                     LoadAt.Target navtoTarget,
                                                     View sourceSharedElement) {
        LoadAt loadAt = null;
        ContentElement<?> collectionElementContent = collectionElement.getContentElement();
        if (collectionElementContent instanceof Collection) {
            String findElementHref = ((Collection) collectionElementContent).getFindElementHref();
            if (findElementHref != null && !findElementHref.isEmpty()) {
                loadAt = new LoadAt(
                    LoadAt.Type.LOAD_VIA_FIND_ELEMENT, collectionElement.getId(),
                    parentCollectionTarget, navtoTarget, _context);
            } else {
                loadAt = new LoadAt(
                    LoadAt.Type.LOAD_VIA_LOCAL_CACHE, collectionElement.getId(),
                    parentCollectionTarget, navtoTarget, _context);
            }
        }
        if (loadAt != null) {
            LaunchNewCollectionFragmentRunnable runnable;
            runnable = new LaunchNewCollectionFragmentRunnable(_context, loadAt, sourceSharedElement);
            _threadUtils.postOnUiThread(runnable, 0, true);
        }
    }

    private void handleNavTo(int viewableIndex, String fragment, boolean allowRelativeNavTo) {
        CollectionElement toElement = getCollectionElementAt(viewableIndex);
        handleNavTo(toElement, fragment, allowRelativeNavTo);
    }

    /**
     * Null or non-viewable targets are logged and dropped. A target already at the focused index
     * gets only its fragment applied, with no back-stack push. Otherwise the index is
     * range-checked before doNavTo moves focus.
     */
    private void handleNavTo(CollectionElement toElement, String fragment,  boolean allowRelativeNavTo) {
        int viewableIndex;

        if (toElement == null) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto request: %s", fragment);
            return;
        }

        if (!toElement.isViewable()) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Can't navto a non-viewable element: %s", fragment);
            return;
        }
        CollectionScrollPosition collectionPosition = _context.getScrollPositionManager().getScrollPosition();
        int currentElementIndex = collectionPosition.getFocusIndex();

        String elementName = toElement.getContentElement().getName();

        if (elementName == null) {
            viewableIndex = toElement.getIndex();
        } else {
            viewableIndex = collectionPosition.getViewablePosition(elementName);
        }

        if (viewableIndex == currentElementIndex) {
            handleFragment(toElement, fragment, allowRelativeNavTo);
        } else {
            if (viewableIndex >= collectionPosition.getViewableElements().size() || viewableIndex < 0) {
                DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER,
                    "Invalid navto request - index of element: %d, fragment: %s", viewableIndex, fragment);
                return;
            }

            doNavTo(toElement, fragment, allowRelativeNavTo, false);
        }
    }

    /**
     * Applies a URI fragment to an article element; non-article content and empty fragments are
     * ignored. Numeric fragments set a tile position, such as "3" for tile 3.0 or "50%" for 50.0
     * as a percentage. Other words are tried as first or last, then as next or previous when
     * relative moves are allowed, and finally as a named anchor.
     */
    void handleFragment(CollectionElement collectionElement, String fragment, boolean allowRelativeNavTo) {
        ContentElement<?> collectionElementContent = null;
        if (collectionElement != null) {
            collectionElementContent = collectionElement.getContentElement();
        }
        if (collectionElementContent == null || !(collectionElementContent instanceof Article)) {
            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleFragment: Expected an Article. However, ContentElement was %s", collectionElementContent);
            return; // invalid name for this type of context.
        }

        if (fragment == null || fragment.isEmpty()) {
            return;
        }

        try {

            String numberFragment = fragment;
            boolean isTilePositionPercentageValue = numberFragment.endsWith("%");
            if (isTilePositionPercentageValue) {
                numberFragment = numberFragment.substring(0, numberFragment.length() - 1);
            }

            // A non-numeric fragment throws here and is handled as a word in the catch block.
            // "NaN" parses but is then rejected by the range check in setArticlePosition.
            Double tilePos = Double.parseDouble(numberFragment);
            setArticlePosition(collectionElement, tilePos, isTilePositionPercentageValue);

        } catch (NumberFormatException e) {
            Article articleElText = (Article) collectionElementContent;
            ArticleBoundary articleBoundary = parseBoundary(fragment);
            int tilePos;
            if (articleBoundary != null) {
                if (articleBoundary == ArticleBoundary.FIRST) {
                    tilePos = 0;
                } else {
                    tilePos = articleElText.getTiles().size() - 1;
                }
                setArticlePosition(collectionElement, tilePos, false);
            } else if (allowRelativeNavTo && fragment.equalsIgnoreCase("next")) {
                // The step is from the element's current tile, or from 0 when it has no
                // ArticleScrollPosition. Focus on tile 2 with "next" gives 3, which is applied
                // only while it is below the tile count.
                tilePos = getCurrentFocusedPageNumber(collectionElement) + 1;
                if (tilePos >= 0 && tilePos < articleElText.getTiles().size()) {
                    setArticlePosition(collectionElement, tilePos, false);
                }
            } else if (allowRelativeNavTo && fragment.equalsIgnoreCase("previous")) {
                tilePos = getCurrentFocusedPageNumber(collectionElement) - 1;
                if (tilePos >= 0 && tilePos < articleElText.getTiles().size()) {
                    setArticlePosition(collectionElement, tilePos, false);
                }
            } else {
                articleElText.setNamedAnchor(fragment);
            }
        }
    }

    /**
     * Pushes and scrolls only when the target is a different object from the focused element, so a
     * repeat request changes nothing.
     */
    private void doNavToCollection(CollectionElement collectionElement, boolean animate) {
        CollectionScrollPosition curCollectionPosition = _context.getScrollPositionManager().getScrollPosition();
        ScrollPosition curElementPosition = getElementCurrentPosition();
        CollectionElement focusElement = curCollectionPosition.getFocusElement();

        if (focusElement != collectionElement) {
            _backStackManager.pushToBackStack(focusElement, curElementPosition);
            _context.getScrollPositionManager().setScrollPosition(collectionElement,
                                                                  new ScrollDescriptor(this, animate), true);
        }
    }

    /**
     * Always pushes the current focus, even when the target is already focused.
     */
    private void doNavTo(CollectionElement collectionElement, String fragment, boolean allowRelativeNavTo, boolean animate) {
        ContentElement<?> contentElement = collectionElement.getContentElement();
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,
                 "doNavTo: collectionElement=\"%s\", fragment=\"%s\", allowRelativeNavTo=%b",
                 contentElement.getName(), fragment, allowRelativeNavTo);


        CollectionScrollPosition curCollectionPosition = _context.getScrollPositionManager().getScrollPosition();
        // The current position is captured before handleFragment runs, so the pushed entry keeps
        // the focused element's position as it was, even when the target is that same element.
        ScrollPosition curElementPosition = getElementCurrentPosition();
        _backStackManager.pushToBackStack(curCollectionPosition.getFocusElement(), curElementPosition);

        // The fragment is applied before focus moves, so the target already holds its requested
        // article position when it becomes focused.
        handleFragment(collectionElement, fragment, allowRelativeNavTo);
        _context.getScrollPositionManager().setScrollPosition(
                collectionElement, new ScrollDescriptor(this, animate), true);
    }

    /**
     * Does nothing, and keeps the back stack, when the drawer collection has no leading chunk.
     * Otherwise it targets the chunk's first viewable element: in a top-level context it scrolls
     * there in place, animated when horizontal navigation is enabled; elsewhere it records that
     * element on the drawer element and restarts CollectionActivity at top-level content. Both
     * paths end by clearing the back stack.
     */
    public void goToHome() {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToHome");
        Collection topLevelCollection = _context.getDrawerCollection();
        CollectionElement topLevelCollectionElement = _context.getDrawerCollectionElement();

        if (topLevelCollection.getLeadingChunk() != null) {
            CollectionElement element = topLevelCollection.getLeadingChunk().getViewableElement(0);

            if (_context.isTopLevelElement()) {
                DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToHome: Context is for a top-level element.");
                boolean animate =
                        ((Collection) _context.getPublication().getCurrent()
                                         .getTopLevelContent().getContentElement())
                                .isHorizontalNavigationEnabled();
                navTo(element, animate);
            } else {
                DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToHome: Context is NOT for a top-level element.");
                // The drawer element's scroll position is set without forcing signals and
                // persisted in the background, so the new activity opens on that element.
                topLevelCollectionElement
                        .setScrollPosition(new CollectionScrollPosition(element.getContentElement().getName()),
                                           new ScrollDescriptor(this, false),
                                           false);
                topLevelCollectionElement.backgroundPersist();
                // Launch new view at top level element
                LoadAt loadAt = new LoadAt(
                        LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, _context.getDrawerCollectionElement().getId(), _context);

                Activity activity = _context.getActivity();
                Intent intent = new Intent(activity, CollectionActivity.class);
                intent.putExtra("load_at", loadAt);
                // NEW_TASK together with CLEAR_TASK finishes the task's existing activities, so
                // the relaunched CollectionActivity becomes its root.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            }
            // This also discards the entry that navTo has just pushed in the top-level case.
            clearBackStack();
        }
    }

    private void openSettingsActivity() {
        CollectionActivity activity = _context.getActivity();
        if (activity != null) {
            Intent settingsNewIntent = new Intent(_context.getActivity(), SettingsActivity.class);
            activity.startActivity(settingsNewIntent);
        }
    }

    private void sendShareIntent() {
        CollectionActivity activity = _context.getActivity();
        if (activity != null) {
            activity.actionSocialShare();
        }
    }

    /**
     * Falls back to the activity's own back press, which may exit it, when the back stack restores
     * nothing.
     */
    private void goToLastSavedPosition() {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToLastSavedPosition");
        if (!handleBackNavigation()) {
            Activity activity = _context.getActivity();
            activity.onBackPressed(); // Chain to base class -- exit activity.
        }
    }

    /**
     * Reads the scroll position of the focused element; the focused element is dereferenced
     * without a null check.
     */
    private ScrollPosition getElementCurrentPosition() {
        return _context.getScrollPositionManager().getScrollPosition().getFocusElement().getScrollPosition();
    }

    private CollectionElement getCollectionElementAt(int viewableIndex) {
        return _context.getScrollPositionManager().getScrollPosition().getElementAtViewableIndex(viewableIndex);
    }

    /**
     * Case-insensitive; any word other than first or last gives null.
     */
    private static ArticleBoundary parseBoundary(String string) {
        ArticleBoundary boundary = null;

        if (string.equalsIgnoreCase("first")) {
            boundary = ArticleBoundary.FIRST;
        } else if (string.equalsIgnoreCase("last")) {
            boundary = ArticleBoundary.LAST;
        }

        return boundary;
    }

    /**
     * Reports tile 0 when the element has no scroll position or a non-article one; the latter is
     * also logged.
     */
    private int getCurrentFocusedPageNumber(CollectionElement collectionElement) {
        int pageNumber = 0;
        ScrollPosition currscrollPosition = collectionElement.getScrollPosition();

        if (currscrollPosition != null) {
            if (currscrollPosition instanceof ArticleScrollPosition) {
                pageNumber = ((ArticleScrollPosition) currscrollPosition).getFocusIndex();
            } else {
                DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Unsupported ScrollPosition type %s", currscrollPosition);
            }
        }

        return pageNumber;
    }

    /**
     * Scans the viewable elements in order and returns the first whose name equals the target's
     * name exactly and whose content kind matches it: Collection for CollectionTarget, Article for
     * ArticleTarget. Otherwise it returns null. Unlike the current-collection check in
     * handleNavToUri, this match is case-sensitive.
     */
    private CollectionElement getCollectionElement(LoadAt.Target navto) {
        CollectionScrollPosition collectionPosition = _context.getScrollPositionManager().getScrollPosition();
        List<CollectionElement> collectionElements = collectionPosition.getViewableElements();
        for (CollectionElement collectionElement : collectionElements) {
            ContentElement<?> content = collectionElement.getContentElement();
            String elementName = content.getName();
            if (elementName != null && elementName.equals(navto.name)) {
                if ((navto instanceof LoadAt.CollectionTarget
                     && content instanceof Collection)
                    || (navto instanceof LoadAt.ArticleTarget
                     && content instanceof Article)) {
                    return collectionElement;
                }
            }
        }
        return null;
    }

    /**
     * Static, so it holds only the context and not the controller; run() asks the activity to
     * navigate to its parent.
     */
    private static class LaunchNavToParentRunnable implements Runnable {
        private final CollectionContext _context;

        LaunchNavToParentRunnable(CollectionContext context) {
            _context = context;
        }

        @Override
        public void run() {
            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "LaunchNavToParentRunnable.run()");
            CollectionActivity activity = _context.getActivity();
            activity.navigateToParent();
        }
    }


    /**
     * Carries a LoadAt and an optional shared-element view to activity.navigateTo; both callers
     * post it to the UI thread.
     */
    private static class LaunchNewCollectionFragmentRunnable implements Runnable {
        private final CollectionContext _context;

        private final LoadAt _loadAt;

        private final View _sourceSharedElement;

        LaunchNewCollectionFragmentRunnable(CollectionContext context, LoadAt loadAt, View sourceSharedElement) {
            _context = context;
            _loadAt = loadAt;
            _sourceSharedElement = sourceSharedElement;
        }

        @Override
        public void run() {
            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "LaunchNewCollectionFragmentRunnable.run() %s", _loadAt);
            CollectionActivity activity = _context.getActivity();
            activity.navigateTo(_loadAt, _sourceSharedElement);
        }
    }

    /**
     * Non-static, because run() uses the controller's _threadUtils to get back to the UI thread
     * after background work.
     */
    private class NavToCollectionContentViewRunnable implements Runnable {
        private final CollectionElement _collectionElement;
        private final View _sourceSharedElement;

        public NavToCollectionContentViewRunnable(CollectionElement collectionElement, View sourceSharedElement) {
            _collectionElement = collectionElement;
            _sourceSharedElement = sourceSharedElement;
        }

        @Override
        public void run() {
            Collection navToCollection = (Collection) _collectionElement.getContentElement();
            ISignalingPagedChunk leadingChunk = navToCollection.getLeadingChunk();

            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "NavToCollectionContentRunnable.run() %s", navToCollection.getName());
            // An empty or missing leading chunk triggers a blocking refresh on this background
            // thread before the chunk is read again.
            if (leadingChunk == null || leadingChunk.isEmpty()) {
                try {
                    Collection collection = (Collection) _collectionElement.getContentElement();
                    EntityRefreshOperation op = collection.refresh();
                    op.waitForCompletion();
                    navToCollection = (Collection) _collectionElement.getContentElement();
                    leadingChunk = navToCollection.getLeadingChunk();
                } catch (Exception e) {
                    // ignored; a still-empty chunk is reported below
                }
            }
            if (leadingChunk != null && !leadingChunk.isEmpty()) {
                CollectionElement element = leadingChunk.getViewableElement(0);
                // Stores the first viewable child as this collection's scroll position and
                // persists it, so the view launched below opens on that child.
                _collectionElement
                        .setScrollPosition(new CollectionScrollPosition(element.getContentElement().getName()),
                                           new ScrollDescriptor(this, false),
                                           false);
                _collectionElement.backgroundPersist();
                // Launch new view for this collection element
                LoadAt loadAt = new LoadAt(
                        LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT, _collectionElement.getId(), _context);
                LaunchNewCollectionFragmentRunnable runnable;
                runnable = new LaunchNewCollectionFragmentRunnable(_context, loadAt, _sourceSharedElement);
                _threadUtils.postOnUiThread(runnable, 0, true);
            } else {
                DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "NavToCollectionContentViewRunnable failed: %s",
                         navToCollection.getName());
            }
        }
    }

    /**
     * Passed with each scroll change to say who asked for it and whether to animate it.
     */
    public static class ScrollDescriptor {
        public Object caller;
        public boolean animate;

        public ScrollDescriptor(Object caller, boolean animate) {
            this.caller = caller;
            this.animate = animate;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + ": animate=" + animate + ", caller=" + caller;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;

            ScrollDescriptor descriptor = (other instanceof ScrollDescriptor)
                                          ? (ScrollDescriptor) other : null;

            if (descriptor == null) return false;

            // The caller is compared by reference, so two descriptors from the same controller
            // with the same animate flag are equal.
            return caller == descriptor.caller
                   && animate == descriptor.animate;
        }
    }
}
