/*
 * Builds and keeps current the rows of the navigation drawer. The rows are an optional brand logo,
 * the viewable entries of the drawer collection's leading chunk, a divider, an optional sign-in
 * row and a settings row. Model signals (authentication, collection chunks, chunk merges, added
 * elements, reference version, publication logo) rerun the shared _updateDrawer runnable on the UI
 * thread, which rebuilds _drawerItems and then refreshes the selection. Until setCollectionContext
 * is called, only the fixed rows appear. Paging runs through loadMoreElementsIfNecessary, which
 * fetches the next page on the executor and repeats until the chunk is complete, with at most one
 * request in flight.
 */
package com.albevio.dexter.android.walsworth.collectionview.drawer;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.auth.AuthenticationModel;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.chrome.ChromeDrawerDivider;
import com.albevio.dexter.android.walsworth.chrome.ChromeView;
import com.albevio.dexter.android.walsworth.chrome.ChromeViewType;
import com.albevio.dexter.android.walsworth.chrome.DrawerMenuItemView;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EdgeAuthToken;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.ChunkElementsAddedData;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.IChunkList;
import com.albevio.dexter.android.walsworth.model.Publication;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.operation.OperationState;
import com.albevio.dexter.android.walsworth.operation.collection.CollectionLoadMoreElementsOperation;
import com.albevio.dexter.android.walsworth.operation.exceptions.OperationException;
import com.albevio.dexter.android.walsworth.operation.update.EntityUpdateCheckOperation;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each row is described by a DrawerMenuItem in _drawerItems, and getItemViewType maps it to view
 * type 0 (text row), 1 (divider) or 2 (brand image).
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerItemHolder> {
    private final Context _context;
    /**
     * One Selector is shared with every holder created here, so the selection set in
     * updateSelection is what each holder reads when it binds.
     */
    private final Selector<CollectionElement> _selector;
    /**
     * Written in setCollectionContext and read by the handlers and onDestroy, always under the
     * adapter's lock.
     */
    private CollectionElement _topLevelCollectionElement;
    private final List<DrawerMenuItem> _drawerItems;
    private final ThreadUtils _threadUtils;
    private final AuthenticationModel _authModel;
    private final SettingsService _settingsService;
    private final ChromeCustomization _chromeCustomization;
    private CollectionContext _collectionContext;
    private final Executor _executor;
    private final EntitlementHelper _entitlementHelper;
    /**
     * True while a load-more request is queued or running; the compareAndSet in
     * loadMoreElementsIfNecessary keeps it to one at a time.
     */
    private final AtomicBoolean _isLoadMoreRequested;
    /**
     * Holds the most recently inflated brand image view, which refreshBrandImage loads the logo
     * into.
     */
    private ImageView _brandImage;
    /**
     * Cleared when the logo fails to load so that updateList drops the branding row and its
     * divider; set again when the publication's logo property changes.
     */
    private boolean _showBrandImage = true;
    /**
     * The chunk whose elements-added signal is subscribed; _chunkMergedHandler swaps it when that
     * chunk is merged into another.
     */
    private ISignalingPagedChunk _leadingChunk = null;

    public DrawerAdapter(Context context, ThreadUtils threadUtils, SignalFactory signalFactory, AuthenticationModel authModel, SettingsService settingsService, final Executor appExecutor, ChromeCustomization chromeCustomization, EntitlementHelper entitlementHelper) {
        super();
        _isLoadMoreRequested = new AtomicBoolean(false);
        _context = context;
        _topLevelCollectionElement = null;
        _threadUtils = threadUtils;
        _selector = new Selector<>(signalFactory);
        _drawerItems = new ArrayList<>();
        _collectionContext = null;
        _authModel = authModel;
        // Subscribed before any context exists so that sign-in changes can update the fixed rows
        // right away.
        _authModel.getChangedSignal().add(_authChangeHandler);
        _settingsService = settingsService;
        _executor = appExecutor;
        _chromeCustomization = chromeCustomization;
        _entitlementHelper = entitlementHelper;

        // With no context yet, this builds just the divider, the optional sign-in row and the
        // settings row.
        _updateDrawer.run();
    }

    /**
     * Requires a non-null context, since it is dereferenced at once. Subscribes to the drawer
     * collection element, its reference, the collection, its chunk list and its leading chunk,
     * then rebuilds the list and starts paging.
     */
    public void setCollectionContext(CollectionContext collectionContext) {
        _collectionContext = collectionContext;

        synchronized (this)
        {
            _topLevelCollectionElement = collectionContext.getDrawerCollectionElement();
            _topLevelCollectionElement.getChangedSignal().add(_collectionElementChangeHandler);
            _topLevelCollectionElement.getUnversionedReference().getChangedSignal().add(_referenceChangedHandler);
        }
        _collectionContext.getDrawerCollection().getChangedSignal().add(_collectionChangeHandler);
        _collectionContext.getDrawerCollection().getChunks().getChunkMergedSignal().add(_chunkMergedHandler);

        // Kept in a field so that onDestroy and _chunkMergedHandler remove the handler from the
        // same chunk it was added to.
        _leadingChunk = _collectionContext.getDrawerCollection().getLeadingChunk();
        _leadingChunk.getElementsAddedSignal().add(_elementsAddedHandler);

        _updateDrawer.run();
        // Starts fetching the next page if the leading chunk is not complete yet.
        loadMoreElementsIfNecessary();
    }

    public void onDestroy()
    {
        // If no context was ever set, only the auth handler was subscribed and only it is removed.
        // The publication handler is removed even if no branding holder ever added it.
        _authModel.getChangedSignal().remove(_authChangeHandler);
        if (_collectionContext != null) {
            synchronized (this)
            {
                if (_topLevelCollectionElement != null) {
                    _topLevelCollectionElement.getChangedSignal().remove(_collectionElementChangeHandler);
                    _topLevelCollectionElement.getUnversionedReference().getChangedSignal().remove(_referenceChangedHandler);
                }
            }
            _collectionContext.getDrawerCollection().getChangedSignal().remove(_collectionChangeHandler);
            _collectionContext.getDrawerCollection().getChunks().getChunkMergedSignal().remove(_chunkMergedHandler);
            _leadingChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
            _collectionContext.getPublication().getCurrent().getChangedSignal().remove(_publicationChangeHandler);
        }
    }

    /**
     * Rebuilds _drawerItems from scratch, then notifies the view. For example, a publication with
     * a logo and three viewable elements, one of them an article hidden from the browse page,
     * gives branding, divider, two element rows, divider, the sign-in row if shown, and settings:
     * seven rows.
     */
    synchronized private void updateList() {
        _drawerItems.clear();
        if (_collectionContext != null) {
            Collection collection = _collectionContext.getDrawerCollection();
            // A shell collection leaves the drawer completely empty, without even the settings
            // row, until the collection is filled in.
            if (collection.isShell()) {
                notifyDataSetChanged();
                return;
            }

            ISignalingPagedChunk elements = collection.getLeadingChunk();
            Publication publication = _collectionContext.getPublication().getCurrent();
            if (_showBrandImage && publication.getLogoHref() != null && !publication.getLogoHref().isEmpty()) {
                _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.BRANDING_IMAGE, publication.getLogoHref()));
                _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.DIVIDER));
            }

            if (elements != null) {
                // Iterates over a copy, so the loop sees one snapshot of the viewable elements.
                ArrayList<CollectionElement> viewableElements = new ArrayList<>(elements.getViewableElements());
                for (CollectionElement element : viewableElements) {
                    ContentElement<?> contentElement = element.getContentElement();
                    // Only articles and collections become rows; articles flagged as hidden from
                    // the browse page are skipped, and other content types are dropped.
                    if(contentElement instanceof Article){
                        if(((Article) contentElement).hideFromBrowsePage()){
                            continue;
                        }
                        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.COLLECTION_ELEMENT, element));
                    } else if(contentElement instanceof Collection) {
                        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.COLLECTION_ELEMENT, element));
                    }
                }
            }
        }

        // This divider before the fixed rows is added whether or not a context is set.
        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.DIVIDER));

        if (_authModel.hasAuthentication() && !_chromeCustomization.shouldHideAuthenticationFromDrawer()) {
            _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SIGN_IN, _authModel));
        }

        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SETTINGS));

        notifyDataSetChanged();
    }

    /**
     * Blocks the calling thread until the reference's visibility check finishes, and logs any
     * failure, including interruption, without rethrowing. The field is copied under the lock so
     * that the lock is not held during the wait.
     */
    private void updateCollectionVisibility() {
        // attempt to get updated visibility info
        try {
            CollectionElement topLevelCollectionElement;
            synchronized (this)
            {
                topLevelCollectionElement = _topLevelCollectionElement;
            }
            EntityUpdateCheckOperation op = topLevelCollectionElement.getUnversionedReference().checkForVisibility();
            op.waitForCompletion();
        } catch(Exception e) {
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to check for visibility");
        }
    }

    /**
     * Only a "scrollPosition" change matters here; it moves the highlight without rebuilding the
     * list.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _collectionElementChangeHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> data) {
            for (PropertyChange<CollectionElement> change : data) {
                if(change.getPropertyName().equals("scrollPosition")) {
                    updateSelection();
                }
            }
        }
    };

    /**
     * A new "currentVersion" of the reference can change the collection's contents, so the whole
     * drawer is rebuilt on the UI thread.
     */
    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _referenceChangedHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> data) {
            for (PropertyChange<UnversionedReference<ContentElement>> change : data) {
                if(change.getPropertyName().equals("currentVersion")) {
                    _threadUtils.runOnUiThread(_updateDrawer);
                }
            }
        }
    };

    /**
     * The list is rebuilt first so that the notify posted by updateSelection covers the new rows.
     */
    private final Runnable _updateDrawer = new Runnable() {
        @Override
        public void run() {
            updateList();
            updateSelection();
        }
    };

    /**
     * Rebuilds the drawer when the collection's "chunks" property changes.
     */
    private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangeHandler = new Signal.Handler<List<PropertyChange<Collection>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Collection>> data) {
            for (PropertyChange<Collection> change : data) {
                if(change.getPropertyName().equals("chunks")) {
                    _threadUtils.runOnUiThread(_updateDrawer);
                }
            }
        }
    };

    /**
     * "hasAuthentication" adds or removes the sign-in row. "isSignedIn" also changes that row's
     * label and, when the reference allows automatic updates, re-checks visibility synchronously
     * on the thread that dispatched the signal.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authChangeHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange<AuthenticationModel> change : data) {
                if ("hasAuthentication".equals(change.getPropertyName())) {
                    _threadUtils.runOnUiThread(_updateDrawer);
                } else if ("isSignedIn".equals(change.getPropertyName())) {
                    _threadUtils.runOnUiThread(_updateDrawer);
                    CollectionElement topLevelCollectionElement;
                    synchronized (DrawerAdapter.this)
                    {
                        topLevelCollectionElement = _topLevelCollectionElement;
                    }
                    if(topLevelCollectionElement != null && topLevelCollectionElement.getUnversionedReference().shouldTryAutoVisibilityUpdate()) {
                        updateCollectionVisibility();
                    }
                }
            }
        }
    };

    /**
     * Any element added to the subscribed leading chunk triggers a full rebuild on the UI thread.
     */
    private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
        @Override
        public void onDispatch(ChunkElementsAddedData data) {
            _threadUtils.runOnUiThread(_updateDrawer);
        }
    };

    /**
     * When the subscribed chunk is merged into a new one, moves the elements-added subscription to
     * the new chunk; merges of other chunks are ignored. The check and swap run under the
     * adapter's lock.
     */
    private final Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
        @Override
        public void onDispatch(PropertyChange<IChunkList> change) {
            ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) change.getOldValue();
            ISignalingPagedChunk newChunk = (ISignalingPagedChunk) change.getNewValue();
            synchronized (DrawerAdapter.this) {
                if(_leadingChunk == oldChunk) {
                    _leadingChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
                    _leadingChunk = newChunk;
                    _leadingChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                }
            }
        }
    };

    /**
     * A "logo" change re-enables the branding row, rebuilds the list and reloads the image.
     */
    private Signal.Handler<List<PropertyChange<Publication>>> _publicationChangeHandler = new Signal.Handler<List<PropertyChange<Publication>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Publication>> data) {
            for (PropertyChange<Publication> change : data) {
                if(change.getPropertyName().equals("logo")) {
                    _showBrandImage = true;
                    _threadUtils.runOnUiThread(_updateDrawer);
                    refreshBrandImage();
                }
            }
        }
    };

    /**
     * Returns null for any view type other than 0, 1 or 2. View type 2 needs a context set, which
     * holds because updateList only adds branding rows when one exists.
     */
    @Override
    public DrawerItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The drawer's root ChromeView is registered for app-menu styling each time a holder is
        // created.
        ChromeView cv = (ChromeView)parent.getRootView().findViewById(R.id.drawer);
        _chromeCustomization.registerViews(ChromeViewType.APP_MENU_STYLE, cv);

        DrawerItemHolder holder = null;

        // view types as returned by getItemViewType
        if (viewType == 0) {
            DrawerMenuItemView view = (DrawerMenuItemView)LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_menu_item, parent, false);
            _chromeCustomization.registerViews(ChromeViewType.APP_MENU_STYLE, view);
            // The context passed to the constructor must be a CollectionActivity for this cast to
            // succeed.
            holder = new DrawerItemHolder(view, _selector, (CollectionActivity)_context);
        } else if (viewType == 1) {
            ChromeDrawerDivider view = (ChromeDrawerDivider)LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_divider, parent, false);
            _chromeCustomization.registerViews(ChromeViewType.APP_MENU_STYLE, view);
            holder = new DrawerItemHolder(view, _selector, (CollectionActivity)_context);
        } else if (viewType == 2) {
            // Each new branding holder replaces _brandImage and adds the publication handler
            // again.
            _brandImage = (ImageView)LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_image, parent, false);
            refreshBrandImage();
            _collectionContext.getPublication().getCurrent().getChangedSignal().add(_publicationChangeHandler);
            holder = new DrawerItemHolder(_brandImage, _selector, (CollectionActivity)_context);
        }

        return holder;
    }

    /**
     * Requires a context and a brand image view. On the executor, builds the delivery URL for the
     * logo and an optional edge-auth header; then, on the UI thread, has Glide load the logo into
     * _brandImage unless the activity is destroyed. If loading fails, the branding row is hidden.
     */
    private void refreshBrandImage() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final Publication publication = _collectionContext.getPublication().getCurrent();
                final String url = _settingsService.createDeliveryUrlOnUiThread(publication.getLogoHref());
                final EdgeAuthToken edgeAuthToken = _entitlementHelper.fetchGlideThumbnailEdgeAuthToken(publication);

                LazyHeaders.Builder builder = new LazyHeaders.Builder();
                // The header is added only when a token was fetched; otherwise the request goes
                // out without extra headers.
                if (edgeAuthToken != null) {
                    builder.addHeader("x-dps-edgeauth-token", edgeAuthToken.token);
                }
                final Headers headers = builder.build();

                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = (Activity)_context;
                        // Starting a Glide request for a destroyed activity throws, so the load is
                        // skipped in that case.
                        if (!activity.isDestroyed()) {
                            Glide.with(activity)
                                .load(new GlideUrl(url, headers))
                                .crossFade()
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .listener(new RequestListener<GlideUrl, GlideDrawable>() {
                                    @Override
                                    public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        // Hides the branding row and its divider. Returning false
                                        // leaves Glide's own error handling for the target in
                                        // place.
                                        _showBrandImage = false;
                                        updateList();
                                        notifyDataSetChanged();
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        // Returning false lets Glide set the drawable on the
                                        // target as usual.
                                        return false;
                                    }
                                })
                                .into(_brandImage);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBindViewHolder(DrawerItemHolder holder, int pos) {
        holder.bindMenuItem(_drawerItems.get(pos));
    }

    @Override
    public int getItemCount() {
        return _drawerItems.size();
    }

    /**
     * Does nothing without a context or while the collection is a shell. Otherwise it sets the
     * selector to the element in focus and posts a notify so that bound holders rebind and update
     * their highlight.
     */
    private void updateSelection() {
        if (_collectionContext != null && !_collectionContext.getDrawerCollection().isShell()) {
            CollectionElement focusedElement = _collectionContext.getCollectionElementInFocus();
            _selector.setSelection(focusedElement);
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Returns the position of the COLLECTION_ELEMENT row whose element equals the selection,
     * counting every row before it. For example, after the branding row and its divider, the first
     * element is at index 2. Returns -1 when nothing is selected or the selection is not in the
     * list.
     */
    public int getSelectedIndex() {
        CollectionElement selection = _selector.getSelection();
        if(selection != null) {
            int i=0;
            for(DrawerMenuItem item : _drawerItems) {
                if (item.type.equals(DrawerMenuItem.ItemType.COLLECTION_ELEMENT) && item.extra.equals(selection)) {
                    return i;
                }
                i++;
            }
            return -1;
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        DrawerMenuItem item = _drawerItems.get(position);

        // These values must match the branches in onCreateViewHolder.
        switch (item.type) {
            case DIVIDER:
                return 1;
            case BRANDING_IMAGE:
                return 2;
            case SIGN_IN:
            case SETTINGS:
            case TEST_ACTIVITY:
            case MY_PROJECTS:
            case COLLECTION_ELEMENT:
            default:
                return 0;
        }
    }

    public void updateIfNeeded() {
        loadMoreElementsIfNecessary();
    }

    /**
     * Claims the flag, then on the executor loads the NEXT page into the chunk captured here and
     * waits for it. A completed load calls this method again, so pages keep loading until the
     * chunk reports complete. A failed or interrupted load stops the chain until the next outside
     * call.
     */
    private void loadMoreElementsIfNecessary() {
        if (_collectionContext != null) {
            final Collection drawerCollection = _collectionContext.getDrawerCollection();
            final ISignalingPagedChunk elements = drawerCollection.getLeadingChunk();
            if (elements != null && !elements.isComplete() && _isLoadMoreRequested.compareAndSet(false, true)) {
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        CollectionLoadMoreElementsOperation op = drawerCollection.loadMoreElements(elements, ISignalingPagedChunk.LoadMoreOption.NEXT);
                        if (op != null) {
                            try {
                                op.waitForCompletion();
                            } catch (OperationException e) {
                                DpsLog.w(DpsLogCategory.DRAWER, e, "Load more operation exception.");
                            } catch (InterruptedException e) {
                                DpsLog.w(DpsLogCategory.DRAWER, e, "Load more operation interrupted.");
                            } finally {
                                // Cleared before the follow-up call so that the recursive call can
                                // win the compareAndSet.
                                _isLoadMoreRequested.set(false);
                                if (op.getState() == OperationState.COMPLETED)
                                {
                                    loadMoreElementsIfNecessary();
                                }
                            }
                        } else {
                            // A null operation means nothing started, so the flag is released to
                            // let a later call retry.
                            _isLoadMoreRequested.set(false);
                        }
                    }
                });
            }
        }
    }
}
