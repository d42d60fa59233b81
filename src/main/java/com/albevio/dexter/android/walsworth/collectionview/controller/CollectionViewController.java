/*
 * Turns the LoadAt the fragment was opened with into a collection element on a background thread,
 * then on the main thread builds the CollectionContext, hands it to the activity and places pages.
 * Pages and scroll position feed each other. A user swipe sets the scroll position through
 * onFocusIndexChanged, and every position-changed dispatch from the context's scroll position
 * manager runs updatePages. updatePages keeps one entity controller per viewable element within
 * WINDOW_RADIUS of the focus and unloads the rest. Memory manager signals run runLifecyclePass
 * over those controllers, gated by the started and destroyed flags that onStart, onStop and
 * onDestroy set; a failed resolve is retried at the next onStart.
 */
package com.albevio.dexter.android.walsworth.collectionview.controller;

import android.os.Bundle;
import android.widget.Toast;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.auth.AuthenticationModel;
import com.albevio.dexter.android.walsworth.chrome.ChromeToast;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.CollectionFragment;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.collectionview.view.CollectionView;
import com.albevio.dexter.android.walsworth.content.MediaPlaybackManager;
import com.albevio.dexter.android.walsworth.content.MemoryManager;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.CollectionScrollPosition;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.Publication;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.CollectionDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.LinkDescriptor;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationManager;
import com.albevio.dexter.android.walsworth.operation.OperationState;
import com.albevio.dexter.android.walsworth.operation.exceptions.DistributionException;
import com.albevio.dexter.android.walsworth.operation.download.ApplicationDownloadManager;
import com.albevio.dexter.android.walsworth.placeholder.peekaboo.PeekabooManager;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;
import com.albevio.dexter.android.walsworth.webview.DpsCordovaWebViewFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Controller of one collection fragment. It resolves the LoadAt the fragment was opened with into
 * the collection element to show, creates the fragment's CollectionContext and hands it to the
 * activity, then keeps an entity view controller for each viewable element within two pages of
 * the focus element, placed as pages of the CollectionView. Page changes by the user move the
 * scroll position; scroll position changes move the pages. It also runs the memory and lifecycle
 * passes of those controllers.
 */
public class CollectionViewController implements CollectionView.Listener {
	/** Entities kept alive on each side of the focus element. */
	static final int WINDOW_RADIUS = 2;

	/**
	 * Filled by the application graph's inject call, which the constructor makes before anything
	 * else; each of these is null until then, and the constructor's own body already uses the
	 * memory manager and the executor.
	 */
	@Inject BackgroundExecutor _executor;
	@Inject EntityFactory _entityFactory;
	@Inject ViewFactory _viewFactory;
	@Inject ViewControllerFactory _controllerFactory;
	@Inject MemoryManager _memoryManager;
	@Inject ThreadUtils _threadUtils;
	@Inject MediaPlaybackManager _mediaManager;
	@Inject PeekabooManager _peekabooManager;
	@Inject NetworkUtils _networkUtils;
	@Inject EntitlementService _entitlementService;
	@Inject CollectionViewUtils _collectionViewUtils;
	@Inject ApplicationDownloadManager _applicationDownloadManager;
	@Inject AuthenticationModel _authenticationModel;
	@Inject DpsCordovaWebViewFactory _webViewFactory;
	@Inject PinManager _pinManager;
	@Inject OperationManager _operationManager;
	@Inject OperationFactory _operationFactory;

	private final CollectionActivity _activity;
	private final HudViewController _hudViewController;
	private final CollectionFragment _fragment;
	private final CollectionView _collectionView;
	private final LoadAt _loadAt;

	/**
	 * Null until the background resolve has finished and createCollectionContext has run on the
	 * main thread, so each entry point that reads it checks for null first.
	 */
	private CollectionContext _collectionContext = null;
	/** Controllers by the collection element they show. Main thread only. */
	private final Map<CollectionElement, AbstractEntityViewController> _controllers = new HashMap<CollectionElement, AbstractEntityViewController>();
	/**
	 * The bundle from onRestoreInstanceState. Entries are removed as they are applied, so each
	 * saved state reaches at most one controller, once.
	 */
	private Bundle _savedControllerStates = null;
	/**
	 * True between onStart and onStop. It gates runLifecyclePass, and it decides whether a new or
	 * updated focus controller is marked visible to the user.
	 */
	private boolean _fragmentStarted = false;
	/** The last resolve failed; the next start of the fragment tries again. Main thread only. */
	private boolean _resolveFailed = false;
	/**
	 * Set by onDestroy. A resolve that completes after destruction reaches
	 * createCollectionContext, which checks this flag and does nothing.
	 */
	private boolean _isDestroyed = false;

	public CollectionViewController(CollectionActivity activity, HudViewController hudViewController,
			CollectionFragment fragment, CollectionView collectionView, LoadAt loadAt) {
		// Injection comes first because the memory manager and executor fields used further down
		// are set by it.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_activity = activity;
		_hudViewController = hudViewController;
		_fragment = fragment;
		_collectionView = collectionView;
		_loadAt = loadAt;

		// Makes this controller receive onFocusIndexChanged when the user settles on a page.
		_collectionView.setListener(this);
		// Both signals share one handler: an invalidated reservation and an out-of-memory report
		// each lead to a fresh lifecycle pass on the main thread.
		_memoryManager.getInvalidateReservedMemorySignal().add(_invalidateReservedMemoryHandler);
		_memoryManager.getOutOfMemorySignal().add(_invalidateReservedMemoryHandler);

		DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x) loadAt=%s", hashCode(), loadAt);
		// Resolving may block on network refreshes, so it runs in the background.
		_executor.execute(_resolveLoadAtRunnable);
	}

	/**
	 * Null until the LoadAt has been resolved, or for good if resolving keeps failing.
	 */
	public CollectionContext getCollectionContext() {
		return _collectionContext;
	}

	// Resolving what to show
	//----------------------------------------------------------------------------------------------

	private final Runnable _resolveLoadAtRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				final Resolved resolved = resolve(_loadAt);
				// The result is handed to the main thread because createCollectionContext touches
				// views, the activity and the controller map.
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (resolved != null) {
							createCollectionContext(resolved);
						}
					}
				});
			} catch (final Throwable t) {
				// Throwable is caught so that failed operations rethrown by waitFor and the
				// IllegalStateException and IllegalArgumentException from resolve all end in the
				// toast below rather than on the executor thread.
				DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, t, "CollectionViewController(%x) unable to load %s", hashCode(), _loadAt);
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Read by onStart, which clears it and runs the resolve again.
						_resolveFailed = true;
						// The message is chosen in order: offline gives the no-internet string;
						// otherwise a DistributionException supplies its own user-facing text;
						// anything else gives the generic download-failed string.
						ChromeToast.show(MainApplication.getAppContext(), !_networkUtils.isOnline()
								? MainApplication.getResourceString(R.string.loading_no_internet)
								: t instanceof DistributionException ? ((DistributionException) t).getUserFacingErrorMessage()
								: MainApplication.getResourceString(R.string.download_failed), Toast.LENGTH_LONG, null);
					}
				});
			}
		}
	};

	/** What a LoadAt resolves to. */
	static class Resolved {
		CollectionElement collectionElement;
		CollectionElement drawerCollectionElement;
		UnversionedReference<Publication> publication;
		/**
		 * True only when the LoadAt named a child target and the collection element's scroll
		 * position was moved to it before the context was made.
		 */
		boolean isDirectOpenTo;
	}

	/**
	 * Must run in the background. Brings down the publication and the collection to show when they
	 * are still shells, and moves the collection's scroll position to the LoadAt's child target.
	 */
	@SuppressWarnings("unchecked")
	Resolved resolve(LoadAt loadAt) throws Throwable {
		// The publication is read through its unversioned reference and, after a refresh, read
		// again, so the checks below see whatever instance the reference holds once the refresh is
		// done.
		UnversionedReference<Publication> publicationRef = MainApplication.getPublication();
		Publication publication = publicationRef.getCurrent();
		if (publication.isShell() || publication.getTopLevelContent() == null) {
			DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Publication is a shell. Refreshing it.");
			waitFor(publication.refresh());
			publication = publicationRef.getCurrent();
		}

		CollectionElement topLevelContent = publication.getTopLevelContent();
		if (topLevelContent == null) {
			throw new IllegalStateException("The publication has no top-level content");
		}

		// A null LoadAt is treated as a request for the top-level content.
		LoadAt.Type type = loadAt != null ? loadAt.getType() : LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT;
		CollectionElement element;
		switch (type) {
			case LOAD_VIA_TOP_LEVEL_CONTENT:
				element = topLevelContent;
				break;
			case LOAD_VIA_ELEMENT_ID_DIRECT:
			case LOAD_VIA_ELEMENT_ID_INDIRECT:
			case LOAD_VIA_FIND_ELEMENT:
			case LOAD_VIA_LOCAL_CACHE:
			case LOAD_VIA_GET_ENTITY:
				// The five id-based types share one lookup. A null or negative id, or an id with
				// no row, falls back to the top-level content with a warning rather than failing.
				element = queryCollectionElement(loadAt.getCollectionElementId());
				if (element == null) {
					DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Collection element %s not found. Loading the top-level content.",
							loadAt.getCollectionElementId());
					element = topLevelContent;
				}
				break;
			case LOAD_VIA_SEARCH:
			case LOAD_VIA_SEARCH_RESULT:
				// Both search types start from a new one-page wrapper around a new search
				// collection; a search result is narrowed further in the side-loaded branch below.
				element = createSearchElement(loadAt.getSearchString());
				break;
			case LOAD_VIA_PHONEGAP_SERVER:
				element = createDevelopmentServerElement(loadAt.getPhonegapServer(), loadAt.getArticleDescriptors());
				break;
			default:
				DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Unsupported LoadAt type %s. Loading the top-level content.", type);
				element = topLevelContent;
				break;
		}

		// Wrappers made by wrap are side-loaded, so search and development-server requests take
		// this branch and return early. They never reach the refresh and scroll-position steps
		// that real collections go through.
		if (element.getContentElement() instanceof Collection
				&& ((Collection) element.getContentElement()).isSideloaded()) {
			// A wrapper made here: its elements are in memory, and its pages bring down their own
			// content (a search refreshes on its browse page, where its progress and errors show).
			// The drawer still lists the top-level collection, so a shell of it is brought down.
			Collection drawerCollection = (Collection) topLevelContent.getContentElement();
			if (drawerCollection.isShell() || drawerCollection.getLeadingChunk() == null) {
				waitFor(drawerCollection.refresh());
			}
			Resolved resolved = new Resolved();
			resolved.collectionElement = element;
			resolved.drawerCollectionElement = topLevelContent;
			resolved.publication = publicationRef;
			LoadAt.Target target = loadAt.getChildTarget();
			// The wrapper's first viewable element is the search collection made by
			// createSearchElement. It is refreshed, and its results are matched against the target
			// name. When no result matches, the results page wrapper stays as what opens.
			if (type == LoadAt.Type.LOAD_VIA_SEARCH_RESULT && target != null && target.name != null) {
				// A search result opens the result itself, after the results page.
				Collection search = (Collection) ((Collection) element.getContentElement()).getLeadingChunk()
						.getViewableElement(0).getContentElement();
				waitFor(search.refresh());
				CollectionElement result = findViewableElement(search, target.name);
				if (result != null) {
					resolved.collectionElement = wrap("search-result", Collections.<ContentElement<?>>singletonList(
							result.getContentElement()));
				}
			}
			return resolved;
		}

		// Reached only by non-side-loaded elements; an article or other non-collection here is
		// thrown and ends as a toast.
		if (!(element.getContentElement() instanceof Collection)) {
			throw new IllegalArgumentException("LoadAt does not name a collection: " + loadAt);
		}

		// A shell collection has no elements to page through yet.
		Collection collection = (Collection) element.getContentElement();
		// A shell, a missing leading chunk or an empty one all force a refresh, and the content
		// element is read again from the collection element afterwards.
		ISignalingPagedChunk leadingChunk = collection.getLeadingChunk();
		if (collection.isShell() || leadingChunk == null || leadingChunk.isEmpty()) {
			waitFor(collection.refresh());
			collection = (Collection) element.getContentElement();
		}

		// navto://collection/{parent}/article/{child}: the child lies in the parent, an element of
		// this collection, so the parent is the collection that opens.
		LoadAt.CollectionTarget parentTarget = loadAt != null ? loadAt.getParentTarget() : null;
		// Names are compared ignoring case, so a parent target that names the collection itself is
		// not looked up again. For collection "Issue" with parent target "issue" nothing happens;
		// with parent "sports" the element named sports becomes the collection that opens.
		if (parentTarget != null && parentTarget.name != null && !parentTarget.name.equalsIgnoreCase(collection.getName())) {
			// Runs before findViewableElement, which scans only the leading chunk's viewable
			// elements with an exact, case-sensitive name match.
			collection.loadAtSync(new LoadAtTarget(type, parentTarget));
			CollectionElement parent = findViewableElement(collection, parentTarget.name);
			if (parent == null || !(parent.getContentElement() instanceof Collection)) {
				throw new IllegalArgumentException("LoadAt names no collection of " + collection.getName() + ": " + loadAt);
			}
			element = parent;
			collection = (Collection) element.getContentElement();
			// The parent found in the chunk may itself be a shell, so it gets the same refresh
			// rule as the first collection.
			if (collection.isShell() || collection.getLeadingChunk() == null || collection.getLeadingChunk().isEmpty()) {
				waitFor(collection.refresh());
				collection = (Collection) element.getContentElement();
			}
		}

		boolean isDirectOpenTo = false;
		LoadAt.Target childTarget = loadAt != null ? loadAt.getChildTarget() : null;
		if (childTarget != null && childTarget.name != null) {
			// Only these three types call loadAtSync for the child; the direct and indirect id
			// types go straight to setting the scroll position.
			if (type == LoadAt.Type.LOAD_VIA_FIND_ELEMENT || type == LoadAt.Type.LOAD_VIA_LOCAL_CACHE
					|| type == LoadAt.Type.LOAD_VIA_GET_ENTITY) {
				collection.loadAtSync(new LoadAtTarget(type, childTarget));
			}
			// The scroll position is set before any context or scroll position manager exists for
			// this fragment, so the first updatePages already opens on the child, with no
			// animation.
			element.setScrollPosition(new CollectionScrollPosition(childTarget.name),
					new NavigationController.ScrollDescriptor(this, false), false);
			isDirectOpenTo = true;
		}

		Resolved resolved = new Resolved();
		resolved.collectionElement = element;
		resolved.drawerCollectionElement = topLevelContent;
		resolved.publication = publicationRef;
		resolved.isDirectOpenTo = isDirectOpenTo;
		return resolved;
	}

	/**
	 * A search: a one-page wrapper around a new search collection for the query.
	 */
	private CollectionElement createSearchElement(String query) {
		// HttpUtils is fetched from the graph here rather than injected, and it builds the search
		// href from the query.
		HttpUtils httpUtils = MainApplication.getApplication().getApplicationGraph().get(HttpUtils.class);
		CollectionDescriptor descriptor = new CollectionDescriptor();
		descriptor.isSearch = true;
		descriptor.searchKeyword = query;
		descriptor.isShell = true;
		descriptor.name = "search";
		descriptor.selfHref = httpUtils.createSearchHref(query);
		// Each query is an entity of its own.
		descriptor.entityId = "urn:search:view:" + query;
		// The descriptor is marked as a shell, so the search collection has no results until it is
		// refreshed.
		Collection search = _entityFactory.createSearch(descriptor);
		return wrap("search", Collections.<ContentElement<?>>singletonList(search));
	}

	/**
	 * The articles of a development server's articles.json, as the pages of a wrapper collection.
	 */
	private CollectionElement createDevelopmentServerElement(String server, List<ArticleDescriptor> descriptors) {
		List<ContentElement<?>> articles = new ArrayList<ContentElement<?>>();
		if (descriptors != null) {
			for (ArticleDescriptor descriptor : descriptors) {
				descriptor.isSideloaded = true;
				// Served from the development server: an HTML article whose index.html lies under
				// the server path the list names as its root.
				descriptor.isServedFromPhoneGap = true;
				if (descriptor.root != null) {
					LinkDescriptor contentUrl = new LinkDescriptor();
					contentUrl.href = "http://" + server + descriptor.root.getPath().replace(File.separatorChar, '/') + "/index.html";
					descriptor.links = new HashMap<String, LinkDescriptor>();
					descriptor.links.put("contentUrl", contentUrl);
				}
				articles.add(_entityFactory.getOrCreateArticle(descriptor));
			}
		}
		// The wrapper's name carries the server, so wrappers for different servers get different
		// names.
		return wrap("phonegap-" + server, articles);
	}

	/**
	 * Makes a side-loaded collection (never stored, never refreshed) whose elements show the given
	 * content, and an element holding it.
	 */
	CollectionElement wrap(String name, List<ContentElement<?>> contents) {
		CollectionDescriptor descriptor = new CollectionDescriptor();
		descriptor.isSideloaded = true;
		descriptor.isShell = false;
		descriptor.name = name;
		// nanoTime makes each call's href distinct, and the entity id is built from that href's
		// hash. Two wraps with the same name therefore ask getOrCreateFilteredCollection for
		// different ids, barring a hash collision.
		descriptor.selfHref = "/sideloaded/" + name + "/" + System.nanoTime();
		descriptor.entityId = "urn:sideloaded:view:" + name + ":" + descriptor.selfHref.hashCode();
		descriptor.horizontalNavigation = true;
		Collection wrapper = _entityFactory.getOrCreateFilteredCollection(descriptor);
		List<CollectionElement> elements = new ArrayList<CollectionElement>();
		for (int i = 0; i < contents.size(); i++) {
			// One element per content, built in list order with the loop index, so the pages
			// follow the order of contents.
			elements.add(_entityFactory.createCollectionElementForSideloading(wrapper, contents.get(i), 0, i));
		}
		wrapper.setSideloadedCollectionElements(elements);
		// The outer element is created with a null collection argument; showPaywall then falls
		// back to the context's collection for it.
		return _entityFactory.createCollectionElementForSideloading(null, wrapper, 0, 0);
	}

	private static CollectionElement findViewableElement(Collection collection, String name) {
		ISignalingPagedChunk chunk = collection.getLeadingChunk();
		if (chunk != null) {
			// Iterates over a copy of the chunk's viewable elements, so a change to the chunk
			// during the scan cannot disturb the loop; the first exact name match wins.
			for (CollectionElement element : new ArrayList<CollectionElement>(chunk.getViewableElements())) {
				if (name.equals(element.getContentElement().getName())) {
					return element;
				}
			}
		}
		return null;
	}

	private static CollectionElement queryCollectionElement(Integer id) throws Exception {
		// Null and negative ids give null, which resolve turns into the top-level content.
		if (id == null || id < 0) {
			return null;
		}
		// Database reads of collection elements are serialized on the shared lock.
		synchronized (CollectionElement.DATABASE_LOCK) {
			return CollectionElement.getDao().queryForId(id);
		}
	}

	/**
	 * Blocks the calling thread, which is why resolve must not run on the main thread.
	 */
	private static void waitFor(Operation<?> operation) throws Throwable {
		operation.waitForCompletion();
		// Any end state other than COMPLETED is thrown: the operation's own throwable when it has
		// one, otherwise an IllegalStateException naming the state.
		if (operation.getState() != OperationState.COMPLETED) {
			throw operation.getThrowable() != null ? operation.getThrowable()
					: new IllegalStateException("Operation ended " + operation.getState());
		}
	}

	/**
	 * Main thread. Creates the fragment's context, hands it to the activity and shows the pages.
	 */
	private void createCollectionContext(Resolved resolved) {
		// The resolve may finish after onDestroy; without this check a context would be created
		// and registered for a dead fragment.
		if (_isDestroyed) {
			return;
		}
		_collectionContext = _controllerFactory.createCollectionContext(_activity, _hudViewController,
				resolved.collectionElement, resolved.publication, resolved.drawerCollectionElement, _fragment,
				_applicationDownloadManager, resolved.isDirectOpenTo);

		Collection collection = _collectionContext.getCollection();
		_collectionView.setHorizontalNavigationEnabled(collection.isHorizontalNavigationEnabled());
		// From here on, every scroll position change, including those this controller makes in
		// onFocusIndexChanged, comes back through updatePages.
		_collectionContext.getScrollPositionManager().getPositionChangedSignal().add(_scrollPositionChangedHandler);

		// Only the fragment in front hands its context to the activity.
		if (_activity.getFocusCollectionFragment() == null || _activity.getFocusCollectionFragment() == _fragment) {
			_activity.setCollectionContext(_collectionContext);
			// The menu was made before the publication was brought down: make it again, with
			// the search item when the publication has search.
			_activity.supportInvalidateOptionsMenu();
		}

		DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x) showing collection %s", hashCode(), collection.getName());
		// Pages are placed without animation before the fragment is told the context exists.
		updatePages(false);
		_fragment.onCollectionContextCreated(_collectionContext);
	}

	// Pages
	//----------------------------------------------------------------------------------------------

	private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _scrollPositionChangedHandler =
			new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
				@Override
				public void onDispatch(final PropertyChange<CollectionScrollPositionManager> change) {
					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Scrolls asked for by others (navigation) may animate; the user's own
							// page change is already in place.
							Object origin = change.getOrigin();
							// The focus change animates only when another caller asked for a
							// scroll with animate set. The ScrollDescriptors this class creates
							// carry itself and false, so they never animate.
							boolean animate = origin instanceof NavigationController.ScrollDescriptor
									&& ((NavigationController.ScrollDescriptor) origin).caller != CollectionViewController.this
									&& ((NavigationController.ScrollDescriptor) origin).animate;
							updatePages(animate);
						}
					});
				}
			};

	/**
	 * The user settled on another page of the CollectionView.
	 */
	@Override
	public void onFocusIndexChanged(int newFocusIndex) {
		// Swipes that happen before the context exists are ignored.
		if (_collectionContext == null) {
			return;
		}
		CollectionScrollPositionManager manager = _collectionContext.getScrollPositionManager();
		CollectionScrollPosition position = manager.getScrollPosition();
		// An index with no element gives null and the swipe changes nothing.
		CollectionElement element = position.getElementAtViewableIndex(newFocusIndex);
		if (element != null) {
			// The resulting position-changed dispatch runs updatePages without animation, because
			// the origin names this controller.
			manager.setScrollPosition(element, new NavigationController.ScrollDescriptor(this, false), false);
		}
	}

	/**
	 * Main thread. Creates the controllers within WINDOW_RADIUS of the focus element, places their
	 * views, tells each its distance, and unloads the controllers that fell out of the window.
	 */
	void updatePages(boolean animate) {
		if (_collectionContext == null || _isDestroyed) {
			return;
		}
		CollectionScrollPosition position = _collectionContext.getScrollPositionManager().getScrollPosition();
		List<CollectionElement> viewable = position.getViewableElements();
		int count = viewable.size();
		// Clamps the focus into range: with 5 viewable elements and focus 7 it becomes 4; with
		// none it becomes 0, the loop below runs no times, and every controller is unloaded.
		int focus = Math.max(0, Math.min(position.getFocusIndex(), count - 1));

		_collectionView.setPageCount(count);
		Dimension maxDimension = getMaxDimension();

		Set<CollectionElement> inWindow = new HashSet<CollectionElement>();
		// With focus 5 and 10 elements the window covers indices 3 to 7, distances -2 to 2; with
		// focus 0 it covers only 0 to 2.
		for (int index = Math.max(0, focus - WINDOW_RADIUS); index <= Math.min(count - 1, focus + WINDOW_RADIUS); index++) {
			CollectionElement element = viewable.get(index);
			int distance = index - focus;
			inWindow.add(element);

			AbstractEntityViewController controller = _controllers.get(element);
			if (controller == null) {
				// A controller is created once per element and then reused for as long as its
				// element stays within the window.
				controller = _controllerFactory.createEntityViewController(_collectionContext, element, distance, index,
						distance == 0 && _fragmentStarted, false);
				controller.getFinishedLayoutSignal().add(_entityLayoutFinishedHandler);
				// A controller made while the fragment is stopped starts as not added; onStart
				// marks it added later.
				controller.setFragmentAdded(_fragmentStarted);
				// Applies a state saved before recreation, if one is waiting for this element's
				// id.
				restoreControllerState(controller);
				_controllers.put(element, controller);
			}
			// Index, dimensions and distance are refreshed on every pass because the same element
			// shifts position as the focus moves.
			controller.setViewableElementIndex(index);
			controller.setMaxDimensions(maxDimension, index);
			// Only the focus controller, and only while the fragment is started, is told the user
			// can see it.
			controller.setDistanceFromFocusCollectionElement(distance, distance == 0 && _fragmentStarted);
			controller.updateFlattenedArticlePosition(distance);
			_collectionView.setPage(controller.getView(), index);
		}

		// Iterates over a copy of the keys because entries are removed from the map inside the
		// loop.
		for (CollectionElement element : new ArrayList<CollectionElement>(_controllers.keySet())) {
			if (!inWindow.contains(element)) {
				unloadController(_controllers.remove(element));
			}
		}

		// The focus moves only after all window pages are in place, then the memory manager is
		// told the windows changed.
		_collectionView.setFocusIndex(focus, animate);
		_memoryManager.onLifecycleWindowsInvalidated();
	}

	private Dimension getMaxDimension() {
		// The view's own size once laid out; before that the display size; null when the activity
		// has no resources.
		if (_collectionView.getWidth() > 0 && _collectionView.getHeight() > 0) {
			return new Dimension(_collectionView.getWidth(), _collectionView.getHeight());
		}
		return _activity.getResources() != null ? new Dimension(
				_activity.getResources().getDisplayMetrics().widthPixels,
				_activity.getResources().getDisplayMetrics().heightPixels) : null;
	}

	private void unloadController(AbstractEntityViewController controller) {
		if (controller != null) {
			// The handler is removed before unloading, so a layout that finishes during teardown
			// no longer invalidates windows.
			controller.getFinishedLayoutSignal().remove(_entityLayoutFinishedHandler);
			_collectionView.removePage(controller.getView());
			controller.unloadController();
		}
	}

	private final Signal.Handler<AbstractEntityViewController> _entityLayoutFinishedHandler =
			new Signal.Handler<AbstractEntityViewController>() {
				@Override
				public void onDispatch(AbstractEntityViewController controller) {
					// A finished layout may change what each window needs, so the memory manager
					// is told the windows changed.
					_memoryManager.onLifecycleWindowsInvalidated();
				}
			};

	/**
	 * @return the controller of the focus element, or null
	 */
	public AbstractEntityViewController getFocusController() {
		if (_collectionContext == null) {
			return null;
		}
		// Null when the context's focus element has no controller, as when the focus lies outside
		// the window.
		CollectionElement focus = _collectionContext.getCollectionElementInFocus();
		return focus != null ? _controllers.get(focus) : null;
	}

	// Memory and lifecycle pass
	//----------------------------------------------------------------------------------------------

	private final Signal.Handler<Void> _invalidateReservedMemoryHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void data) {
			// The signals may fire off the main thread, while the pass reads views and the
			// controller map.
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					runLifecyclePass();
				}
			});
		}
	};

	/**
	 * Main thread. Places the controllers in a WindowSize, focus element first, adds their memory
	 * estimates in window priority until memory runs out, and sets each location's lifecycle: its
	 * window state if its estimate was accepted, OUTSIDE if not.
	 */
	void runLifecyclePass() {
		// Skipped while a memory pass is already running, so a signal fired during a pass does not
		// start another inside it.
		if (_collectionContext == null || _isDestroyed || !_fragmentStarted || _memoryManager.isMemoryPassActive()) {
			return;
		}

		List<AbstractEntityViewController> controllers = new ArrayList<AbstractEntityViewController>(_controllers.values());
		Collections.sort(controllers, new Comparator<AbstractEntityViewController>() {
			@Override
			public int compare(AbstractEntityViewController a, AbstractEntityViewController b) {
				// Sorts by absolute distance, breaking ties with signed distance so the element
				// before the focus comes first. Distances 2, -1, 0, 1, -2 sort as 0, -1, 1, -2, 2.
				int byDistance = Math.abs(a.getDistanceFromFocusElement()) - Math.abs(b.getDistanceFromFocusElement());
				return byDistance != 0 ? byDistance : a.getDistanceFromFocusElement() - b.getDistanceFromFocusElement();
			}
		});

		// endMemoryPass sits in finally, so a controller that throws cannot leave the memory
		// manager stuck in a pass.
		_memoryManager.startMemoryPass();
		try {
			WindowSize window = new WindowSize();
			final Map<WindowLocation, AbstractEntityViewController> owners = new HashMap<WindowLocation, AbstractEntityViewController>();
			for (AbstractEntityViewController controller : controllers) {
				controller.onLifecycleUpdateStarting();
				WindowSize entityWindow = window.nextEntity();
				// When beginEntity refuses the controller's horizontal location, the controller
				// claims no locations and gets no lifecycle call in this pass.
				if (entityWindow.beginEntity(WindowSize.horizontalLocationAt(controller.getDistanceFromFocusElement()))) {
					controller.updateWindowSize(entityWindow);
					for (WindowLocation location : entityWindow.getEntityLocations()) {
						// Each location points back to the controller that claimed it, for the
						// estimate and lifecycle calls below.
						owners.put(location, controller);
					}
				}
			}

			List<WindowLocation> locations = new ArrayList<WindowLocation>(owners.keySet());
			Collections.sort(locations, WindowSize.LOCATION_PRIORITY);
			Map<WindowLocation, IContentLifecycle.LifecycleState> states = new HashMap<WindowLocation, IContentLifecycle.LifecycleState>();
			boolean memoryFull = false;
			for (WindowLocation location : locations) {
				IContentLifecycle.LifecycleState state = location.getLifecycleState();
				boolean accepted = false;
				// Only states above OUTSIDE are estimated. A refused estimate demotes just that
				// location to OUTSIDE unless it was IN_VIEW; a refused IN_VIEW stops all later
				// estimates.
				if (!memoryFull && state.ordinal() > IContentLifecycle.LifecycleState.OUTSIDE.ordinal()) {
					accepted = owners.get(location).addMemoryEstimate(location);
					if (!accepted && state == IContentLifecycle.LifecycleState.IN_VIEW) {
						// Nothing else may be estimated once the content in view does not fit.
						memoryFull = true;
					}
				}
				states.put(location, accepted ? state : IContentLifecycle.LifecycleState.OUTSIDE);
			}

			// States are applied only after every estimate is settled, so no content changes its
			// lifecycle while the budget is still being decided.
			for (WindowLocation location : locations) {
				owners.get(location).setContentLifecycle(location, states.get(location));
			}
		} finally {
			_memoryManager.endMemoryPass();
		}
	}

	// Fragment lifecycle
	//----------------------------------------------------------------------------------------------

	public void onStart() {
		// Set before anything else, so the invalidation at the end can lead to a lifecycle pass,
		// which is skipped while the fragment is stopped.
		_fragmentStarted = true;
		if (_resolveFailed) {
			_resolveFailed = false;
			_executor.execute(_resolveLoadAtRunnable);
		}
		for (AbstractEntityViewController controller : _controllers.values()) {
			controller.setFragmentAdded(true);
			// Only the focus controller is marked visible to the user.
			controller.setImmediateVisibility(controller.getDistanceFromFocusElement() == 0);
		}
		_memoryManager.onLifecycleWindowsInvalidated();
	}

	public void onStop() {
		// Cleared first so a lifecycle pass triggered while the controllers are being hidden is
		// skipped.
		_fragmentStarted = false;
		for (AbstractEntityViewController controller : _controllers.values()) {
			controller.setImmediateVisibility(false);
			controller.setFragmentAdded(false);
		}
	}

	/**
	 * Saves each controller's state under its element's id.
	 */
	public Bundle onSaveInstanceState() {
		// Only controllers still in the window are saved, each under its element id as a string;
		// controllers that return null are left out.
		Bundle bundle = new Bundle();
		for (Map.Entry<CollectionElement, AbstractEntityViewController> entry : _controllers.entrySet()) {
			Bundle state = entry.getValue().onSaveInstanceState();
			if (state != null) {
				bundle.putBundle(String.valueOf(entry.getKey().getId()), state);
			}
		}
		return bundle;
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Kept for controllers that updatePages creates later; controllers that already exist are
		// restored now.
		_savedControllerStates = savedInstanceState;
		for (AbstractEntityViewController controller : _controllers.values()) {
			restoreControllerState(controller);
		}
	}

	private void restoreControllerState(AbstractEntityViewController controller) {
		if (_savedControllerStates != null) {
			String key = String.valueOf(controller.getCollectionElement().getId());
			Bundle state = _savedControllerStates.getBundle(key);
			if (state != null) {
				// Removed before the state is applied, so an element that leaves the window and
				// comes back does not get the same state a second time.
				_savedControllerStates.remove(key);
				controller.onRestoreInstanceState(state);
			}
		}
	}

	public void onDestroy() {
		_isDestroyed = true;
		// Unsubscribes before unloading, so no lifecycle pass is queued for controllers being torn
		// down.
		_memoryManager.getInvalidateReservedMemorySignal().remove(_invalidateReservedMemoryHandler);
		_memoryManager.getOutOfMemorySignal().remove(_invalidateReservedMemoryHandler);
		for (AbstractEntityViewController controller : _controllers.values()) {
			unloadController(controller);
		}
		// Cleared after the loop because unloadController does not touch the map.
		_controllers.clear();
		// Null when the resolve never finished; then no scroll handler was registered and there is
		// no context to destroy.
		if (_collectionContext != null) {
			_collectionContext.getScrollPositionManager().getPositionChangedSignal().remove(_scrollPositionChangedHandler);
			_collectionContext.onDestroy();
		}
	}

	/**
	 * Null when there is no focus controller.
	 */
	ContentElement<?> getFocusContentElement() {
		AbstractEntityViewController controller = getFocusController();
		return controller != null ? controller.getCollectionElement().getContentElement() : null;
	}
}
