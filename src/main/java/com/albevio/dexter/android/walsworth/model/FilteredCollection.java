/*
 * Presents a filtered view of a Collection by wrapping an unfiltered Collection and a
 * FilteredCollectionData record. Most descriptive, entitlement, refresh and loading calls are
 * forwarded to the wrapped collection, while chunks come from a FilteredCollectionChunks built
 * from the wrapped collection's chunks and the record's visibility map. Local-storage state
 * (storage id, roots, last access time, pin state and download flags) lives in fields guarded by
 * the inherited read and write locks. That state is loaded from the record in the constructor and
 * copied back into it just before the record is persisted. Mutators demand a valid ModificationKey
 * and clear the persisted flag only when a value really changes, which is what makes persist()
 * write again.
 */
package com.albevio.dexter.android.walsworth.model;

import android.content.Context;

import com.albevio.dexter.android.walsworth.collectionview.controller.LoadAtTarget;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EdgeAuthToken;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.model.vo.CollectionDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.EntityDescriptor;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.RefreshEntitlementsOperation;
import com.albevio.dexter.android.walsworth.operation.RefreshOffersOperation;
import com.albevio.dexter.android.walsworth.operation.collection.CollectionLoadElementsOperation;
import com.albevio.dexter.android.walsworth.operation.collection.CollectionLoadMoreElementsOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.ClearPinFlagsOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.PinCollectionPagedChunksOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.SetPinInProgressOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.SetPinnedOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.SetPinnedWithErrorOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.UnpinCollectionOperation;
import com.albevio.dexter.android.walsworth.operation.refresh.EntityRefreshOperation;
import com.albevio.dexter.android.walsworth.persistence.ModelObjectCache;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParserException;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * FilteredCollection represents filtered content.
 * <p/>
 * FilteredCollection uses the Decorator pattern, wrapping the Collection and FilteredCollectionData to provide filtered content
 * to the consumers.
 * <p/>
 * FilteredCollection must point to a Collection and a FilteredCollectionData, as it depends on them to function.
 */
public class FilteredCollection extends Collection implements Purgeable {

    /**
     * Source of the persisted fields at construction and their sink in persist(); it also supplies
     * the id and the visibility map used for filtering.
     */
    private final FilteredCollectionData _filteredCollectionData;

    /**
     * Filled by member injection after construction, not by the constructor, so it is null until
     * the injector has run.
     */
    @Inject
    DatabaseUtils _databaseUtils;

    /**
     * Target of nearly every delegated getter and operation; set once in the constructor.
     */
    private Collection _unfilteredCollection = null;

    /**
     * Built lazily by getChunks() and rebuilt whenever sideloaded elements replace the wrapped
     * collection's chunks.
     */
    private FilteredCollectionChunks _filteredChunks;

    //////////////////////////////////////////////////////////////
    ///////////////DOWNLOAD PART RELATED VARIABLES////////////////
    //////////////////////////////////////////////////////////////

    protected int _downloadFlags;

    //////////////////////////////////////////////////////////////
    ////////////////PIN STATE RELATED VARIABLES///////////////////
    //////////////////////////////////////////////////////////////

    public enum PinState {
        /**
         * Masks are distinct bits, but _pinState always holds exactly one of them, so states are
         * never combined.
         */
        NONE(0),
        PIN_IN_PROGRESS(1),
        PINNED(1 << 1),
        PINNED_WITH_ERROR(1 << 2),
        PIN_IN_PROGRESS_SILENT(1 << 3);

        /**
         * Stored as-is in _pinState and compared with == by isPinStateSet.
         */
        public final int mask;

        PinState(int mask) {

            this.mask = mask;
        }
    }

    /**
     * Holds one PinState mask, for example 2 for PINNED; restored from the data record and written
     * back by saveDataToPersistedFields.
     */
    protected int _pinState;

    //////////////////////////////////////////////////////////////
    ///////////////////PURGE RELATED VARIABLES////////////////////
    //////////////////////////////////////////////////////////////

    protected long _lastAccessedTime;

    /**
     * Guarded by the inherited locks; read from and written back to the data record together with
     * _root.
     */
    protected File _tempRoot;
    protected File _root;

    /**
     * local storage id.
     */
    protected String _localStorageId;

    /**
     * DownloadPart represents a 'part' of the download state.
     */
    public enum DownloadPart {
        /**
         * Unlike PinState, BROWSE_PAGE can be OR-ed into the flags, while the other values replace
         * the whole flag word in setDownloaded.
         */
        NOTHING(0),
        DOWNLOAD_INITIATED(1),
        BROWSE_PAGE(1 << 1),
        PURGE_IN_PROGRESS(1 << 2);

        /**
         * Tested with & in isDownloaded, except NOTHING, which is compared for equality because
         * its mask is 0.
         */
        public final int mask;

        DownloadPart(int mask) {
            this.mask = mask;
        }

    }

    /**
     * Serialises the look-up-then-create sequence in the getOrCreate methods, so two threads
     * calling the same one cannot both find no current operation and both create one.
     */
    private final Object _operationLock = new Object();


    //////////////////////////////////////////////////////
    ////////////////////Constructor///////////////////////
    /////////////////////////////////////////////////////

    public static String generateId(CollectionDescriptor collectionDescriptor) {
        // Joins the type, the self href and the visibility hash with "::::", for example
        // "FilteredCollection::::a/b::::NO_HASH" when no visibility response is present; isSame
        // rebuilds the same shape to compare ids.
        return "FilteredCollection" + "::::" + collectionDescriptor.selfHref + "::::" + (collectionDescriptor.contentVisibilityResponse == null ? "NO_HASH" : collectionDescriptor.contentVisibilityResponse.hash);
    }

    /**
     * Copies every persisted field from the data record; when the record is null only an error is
     * logged, and the fields, including the id, keep their defaults.
     */
    public FilteredCollection(Collection collection, FilteredCollectionData filteredCollectionData) {
        _unfilteredCollection = collection;
        _filteredCollectionData = filteredCollectionData;
        if (_filteredCollectionData == null) {
            // Sanity check: logged rather than thrown.
            DpsLog.e(DpsLogCategory.MODEL, "FilteredCollectionData is null");
        } else {
            loadDataFromPersistedFields();
        }
    }

    public Collection getEdsCollection() {
        // Returns the wrapped, unfiltered collection, not this filtered view.
        return _unfilteredCollection;
    }

    public FilteredCollectionData getFilteredCollectionData() {
        return _filteredCollectionData;
    }

    public boolean isVisible() {
        // An entity is visible unless the map exists and holds an entry for its id, in which case
        // that entry decides; for example a null map, or a map without the id, yields true.
        HashMap<String, Boolean> visibilityMap = _filteredCollectionData.getVisibilityMap();
        return visibilityMap == null || !visibilityMap.containsKey(getEntityId()) || visibilityMap.get(getEntityId());
    }

    //////////////////////////////////////////////////////
    ////////////////////Java Access///////////////////////
    /////////////////////////////////////////////////////

    @Override
    public String getLocalStorageId() {
        // Each getter takes the shared read lock so it never observes a field halfway through a
        // write made under the write lock.
        _readLock.lock();
        try {
            return _localStorageId;
        } finally {
            _readLock.unlock();
        }
    }

    public File getTempRoot() {
        _readLock.lock();
        try {
            return _tempRoot;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Reads this view's own root rather than the wrapped collection's, because storage state is
     * kept per filtered collection.
     */
    @Override
    public File getRoot() {
        _readLock.lock();
        try {
            return _root;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Sets the last access time of this resource on local storage.
     * <p/>
     * This value is only used when the resource has been installed and is used for purging the container when space is required.
     *
     * @param newLastAccessedTime the last access time of this resource on local storage, in milliseconds.
     */
    @Override
    public void setLastAccessedTime(ModificationKey key, long newLastAccessedTime) {
        // Rejects callers without the right key before taking the lock, so an unauthorised call
        // changes nothing.
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        try {
            // Only a real change clears the persisted flag, so setting the same time again does
            // not force persist() to write.
            if (_lastAccessedTime != newLastAccessedTime) {
                _lastAccessedTime = newLastAccessedTime;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Returns the last access time of this resource on local storage.
     * <p/>
     * This value is only used when the resource has been installed and is used for purging the container when space is required.
     *
     * @return the last access time of this resource on local storage, in milliseconds.
     */
    @Override
    public long getLastAccessedTime() {
        _readLock.lock();
        try {
            return _lastAccessedTime;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns true if the specified part(s) have been installed.
     *
     * @param parts one or more parts to check.
     * @return true if the specified part(s) have been downloaded.
     * @throw IllegalArgumentException if nothing is passed as a parameter.
     */
    public boolean isDownloaded(DownloadPart... parts) {
        _readLock.lock();
        try {
            // An empty argument list throws, whereas setDownloaded accepts one and leaves the
            // flags untouched.
            if (parts.length == 0) {
                throw new IllegalArgumentException("Must specify at least one part");
            }
            // Every listed part must be set (AND). NOTHING passes only when no flag is set, and
            // any part that is missing returns false.
            for (DownloadPart part : parts) {
                switch (part) {
                    case NOTHING:
                        // NOTHING has mask 0, so it cannot be tested with &; it passes only when
                        // no flag at all is set, e.g. flags 3 makes isDownloaded(NOTHING) false.
                        if (_downloadFlags != DownloadPart.NOTHING.mask) {
                            return false;
                        }
                        break;
                    case DOWNLOAD_INITIATED:
                    case BROWSE_PAGE:
                    case PURGE_IN_PROGRESS:
                        // For flags 3 (DOWNLOAD_INITIATED and BROWSE_PAGE),
                        // isDownloaded(BROWSE_PAGE) gives 3 & 2 = 2 and passes, while
                        // PURGE_IN_PROGRESS gives 0 and returns false.
                        if ((_downloadFlags & part.mask) == 0) {
                            return false;
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Unhandled download part: " + part);
                }
            }
            return true;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Marks the specified part(s) as downloaded.
     *
     * @param parts one or more parts to set as downloaded.
     */
    public void setDownloaded(ModificationKey key, DownloadPart... parts) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        try {
            // Parts are applied in order, so setDownloaded(DOWNLOAD_INITIATED, BROWSE_PAGE) goes 1
            // then 3, while the reverse order ends at 1 because DOWNLOAD_INITIATED replaces the
            // whole word.
            int preUpdate = _downloadFlags;
            for (DownloadPart part : parts) {
                switch (part) {
                    case NOTHING:
                    case DOWNLOAD_INITIATED:
                    case PURGE_IN_PROGRESS:
                        // These parts overwrite all flags rather than adding a bit, so, for
                        // instance, setting PURGE_IN_PROGRESS drops BROWSE_PAGE.
                        _downloadFlags = part.mask;
                        break;
                    case BROWSE_PAGE:
                        // A completed part clears a pending purge before adding its bit.
                        if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0) {
                            // Starting from 4 (purge pending), setting BROWSE_PAGE first resets to
                            // 0 and then ORs in 2, so it ends at 2 instead of 6.
                            _downloadFlags = DownloadPart.NOTHING.mask;
                        }
                        _downloadFlags |= part.mask;
                        break;
                    default:
                        throw new IllegalArgumentException("Unhandled install part: " + part);
                }
            }
            // Compares with the value before the loop, so a sequence that ends where it started
            // does not mark the object unpersisted.
            if (preUpdate != _downloadFlags) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }


    public boolean isPinStateSet(PinState pinState) {
        _readLock.lock();
        try {
            // Tests equality, not a bit, which fits because _pinState always holds a single
            // state's mask.
            return _pinState == pinState.mask;
        } finally {
            _readLock.unlock();
        }

    }

    public void setPinState(ModificationKey key, Object caller, PinState pinState) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        // Changes are collected under the write lock and dispatched only after unlocking, so
        // listeners run without the lock held and can read this object.
        List<PropertyChange<Collection>> changes = new ArrayList<PropertyChange<Collection>>();
        _writeLock.lock();
        try {
            int initialPinState = _pinState;
            _pinState = pinState.mask;
            if (initialPinState != _pinState) {
                // The change records the old and new masks, for example 1 to 2 when pinning
                // finishes, and passes the caller on to listeners.
                changes.add(new PropertyChange<Collection>(this, "pinState", initialPinState, _pinState, caller));
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
        if (!changes.isEmpty()) {
            _changedSignal.dispatch(changes);
        }
    }


    //////////////////////////////////////////////////////////////
    /////////////////////// OPERATION FACTORY ////////////////////
    //////////////////////////////////////////////////////////////

    public SetPinInProgressOperation getOrCreateSetPinInProgressOperation(boolean silent) {
        // Returns the first current operation of this type; if one exists, its silent setting wins
        // and the silent argument is ignored.
        synchronized (_operationLock) {
            Map<String, Operation<?>> stringOperationMap = getCurrentOperations();
            for (Operation<?> operation : stringOperationMap.values()) {
                if (operation instanceof SetPinInProgressOperation) {
                    return (SetPinInProgressOperation) operation;
                }
            }
            // Only when no SetPinInProgressOperation is current does the factory build a new one,
            // passing the silent flag through.
            return _operationFactory.createSetCollectionPinInProgressOperation(this, silent);
        }
    }

    public SetPinnedOperation getOrCreateSetPinnedOperation() {
        // Same reuse rule as above: an existing SetPinnedOperation among the current operations is
        // preferred to a new one.
        synchronized (_operationLock) {
            Map<String, Operation<?>> stringOperationMap = getCurrentOperations();
            for (Operation<?> operation : stringOperationMap.values()) {
                if (operation instanceof SetPinnedOperation) {
                    return (SetPinnedOperation) operation;
                }
            }
            return _operationFactory.createSetCollectionPinnedOperation(this);
        }
    }

    public SetPinnedWithErrorOperation getOrCreateSetPinnedWithErrorOperation() {
        synchronized (_operationLock) {
            Map<String, Operation<?>> stringOperationMap = getCurrentOperations();
            for (Operation<?> operation : stringOperationMap.values()) {
                if (operation instanceof SetPinnedWithErrorOperation) {
                    return (SetPinnedWithErrorOperation) operation;
                }
            }
            return _operationFactory.createSetCollectionPinnedWithErrorOperation(this);
        }
    }

    /**
     * Reuses a current ClearPinFlagsOperation if there is one, otherwise the factory makes one for
     * this filtered collection.
     */
    public ClearPinFlagsOperation getOrCreateClearPinFlagsOperation() {
        synchronized (_operationLock) {
            Map<String, Operation<?>> stringOperationMap = getCurrentOperations();
            for (Operation<?> operation : stringOperationMap.values()) {
                if (operation instanceof ClearPinFlagsOperation) {
                    return (ClearPinFlagsOperation) operation;
                }
            }
            return _operationFactory.createClearPinFlagsOperation(this);
        }
    }

    /**
     * Looks for a current chunk-pinning operation first; the factory gets this wrapper, not the
     * unfiltered collection, as its target.
     */
    public PinCollectionPagedChunksOperation getOrCreatePinPagedChunksOperation() {
        synchronized (_operationLock) {
            Map<String, Operation<?>> stringOperationMap = getCurrentOperations();
            for (Operation<?> operation : stringOperationMap.values()) {
                if (operation instanceof PinCollectionPagedChunksOperation) {
                    return (PinCollectionPagedChunksOperation) operation;
                }
            }
            return _operationFactory.createPinCollectionPagedChunksOperation(this);
        }
    }

    /**
     * Unpinning follows the same rule, returning any UnpinCollectionOperation that is already
     * current.
     */
    public UnpinCollectionOperation getOrCreateUnpinOperation() {
        synchronized (_operationLock) {
            Map<String, Operation<?>> stringOperationMap = getCurrentOperations();
            for (Operation<?> operation : stringOperationMap.values()) {
                if (operation instanceof UnpinCollectionOperation) {
                    return (UnpinCollectionOperation) operation;
                }
            }
            return _operationFactory.createUnpinCollectionOperation(this);
        }
    }
    //////////////////////////////////////////////////////////////
    /////////////////////// ENTITY DESCRIPTOR////////////////////
    //////////////////////////////////////////////////////////////

    @Override
    public String getId() {
        // Returns the id read from the data record, not the wrapped collection's id, so the
        // filtered view has its own identity.
        return _id;
    }

    @Override
    public String getType() {
        // Also used by isSame to rebuild an id in the same form that generateId produces.
        return "FilteredCollection";
    }

    @Override
    public String getSelfHref() {
        // Identity and metadata getters forward to the wrapped collection, so the filtered view
        // reports the same href, entity id and dates.
        return _unfilteredCollection.getSelfHref();
    }

    @Override
    public String getEntityId() {
        return _unfilteredCollection.getEntityId();
    }

    @Override
    public String getLatestVersionHref() {
        return _unfilteredCollection.getLatestVersionHref();
    }

    @Override
    public String getName() {
        return _unfilteredCollection.getName();
    }

    @Override
    public String getVersion() {
        return _unfilteredCollection.getVersion();
    }

    @Override
    public Date getPublished() {
        return _unfilteredCollection.getPublished();
    }

    @Override
    public Date getCreated() {
        return _unfilteredCollection.getCreated();
    }

    @Override
    public Date getModified() {
        return _unfilteredCollection.getModified();
    }

    @Override
    public void setEdgeAuthToken(EdgeAuthToken token) {
        _unfilteredCollection.setEdgeAuthToken(token);
    }

    @Override
    public EdgeAuthToken getEdgeAuthToken() {
        return _unfilteredCollection.getEdgeAuthToken();
    }

    @Override
    public Boolean isShell() {
        return _unfilteredCollection.isShell();
    }

    @Override
    public boolean isSideloaded() {
        return _unfilteredCollection.isSideloaded();
    }

    @Override
    public UnversionedReference<Publication> getPublication() {
        return _unfilteredCollection.getPublication();
    }

    @Override
    public void persist() throws SQLException {
        // Search collections are skipped entirely: neither the wrapped collection nor the data
        // record is written.
        if (!_unfilteredCollection.isSearch()) {
            _unfilteredCollection.persist();
            // The wrapped collection is persisted every time, but this view's fields are copied
            // into the record and saved only when the flag was false, and the flag is set back to
            // true in the same step.
            if (_persisted.compareAndSet(false, true)) {
                saveDataToPersistedFields();
                _filteredCollectionData.persist();
            }
        }
    }

    @Override
    public boolean isSimilar(EntityDescriptor entityDescriptor) {
        // Filtered collections make no distinction between similar and same.
        return isSame(entityDescriptor);
    }

    @Override
    public boolean isSame(EntityDescriptor entityDescriptor) {
        // The descriptor is cast without a check, so a caller must pass a CollectionDescriptor;
        // the hash part is taken only when the descriptor reports itself filterable, otherwise
        // "NO_HASH" is used.
        CollectionDescriptor collectionDescriptor = (CollectionDescriptor)entityDescriptor;
        return getId().equals(getType() + "::::" + collectionDescriptor.selfHref + "::::" + (collectionDescriptor.isFilterable() ? collectionDescriptor.contentVisibilityResponse.hash : "NO_HASH"));
    }

    //////////////////////////////////////////////////////
    /////////////////Collection Delegation///////////////
    /////////////////////////////////////////////////////

    @Override
    public String getTitle() {
        return _unfilteredCollection.getTitle();
    }

    @Override
    public String getShortTitle() {
        return _unfilteredCollection.getShortTitle();
    }

    @Override
    public String getAbstract() {
        return _unfilteredCollection.getAbstract();
    }

    @Override
    public String getShortAbstract() {
        return _unfilteredCollection.getShortAbstract();
    }

    @Override
    public String getCategory() {
        return _unfilteredCollection.getCategory();
    }

    @Override
    public String getDepartment() {
        return _unfilteredCollection.getDepartment();
    }

    @Override
    public String getAuthor() {
        return _unfilteredCollection.getAuthor();
    }

    @Override
    public String getAuthorUrl() {
        return _unfilteredCollection.getAuthorUrl();
    }

    @Override
    public boolean isAd() {
        return _unfilteredCollection.isAd();
    }

    @Override
    public DynamicSizedImageHref getDynamicThumbnailHref() {
        return _unfilteredCollection.getDynamicThumbnailHref();
    }

    @Override
    public String getSocialSharingUrl() {
        return _unfilteredCollection.getSocialSharingUrl();
    }

    @Override
    public List<String> getProductIds() {
        return _unfilteredCollection.getProductIds();
    }

    @Override
    public boolean isEntitled() {
        return _unfilteredCollection.isEntitled();
    }

    @Override
    public boolean isEntitled(boolean refresh) {
        return _unfilteredCollection.isEntitled(refresh);
    }

    @Override
    public boolean hasEntitlement() {
        return _unfilteredCollection.hasEntitlement();
    }

    @Override
    public RefreshEntitlementsOperation refreshEntitlements() {
        return _unfilteredCollection.refreshEntitlements();
    }

    @Override
    public RefreshOffersOperation refreshOffers() {
        return _unfilteredCollection.refreshOffers();
    }

    @Override
    public boolean isSearch() {
        return _unfilteredCollection.isSearch();
    }

    @Override
    public String getSearchKeyword() {
        return _unfilteredCollection.getSearchKeyword();
    }

    @Override
    public List<String> getKeywords() {
        return _unfilteredCollection.getKeywords();
    }

    @Override
    public EntityRefreshOperation refresh() {
        return _unfilteredCollection.refresh();
    }

    @Override
    public List<PropertyChange<Collection>> updateWith(ModificationKey key, Object caller, EntityDescriptor descriptor, boolean forceUpdate) {
        // The wrapped collection applies the update; its changes are re-dispatched on this view's
        // own signal so listeners of the filtered view hear them, except for forced updates.
        List<PropertyChange<Collection>> changes = _unfilteredCollection.updateWith(key, caller, descriptor, forceUpdate);
        if (!changes.isEmpty() && !forceUpdate) {
            _changedSignal.dispatch(changes);
        }
        return changes;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream jsonStream) throws EntityDeliveryServiceParserException {
        return _unfilteredCollection.jsonToDescriptor(jsonStream);
    }

    @Override
    public void postConstruct() {
        // Creates this view's own change signal before anything can dispatch on it, then registers
        // this object in the cache under FilteredCollection.class and its id.
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();
        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(FilteredCollection.class, getId(), this);
        } catch (SQLException sqle) {
            // A cache failure is only logged; setup continues and the element-added signal is
            // still created.
            DpsLog.e(DpsLogCategory.DATABASE, sqle, "Failed to add a Collection to the ModelObjectCache");
        }
        createElementAddedSignal();
    }

    @Override
    public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk chunk, ISignalingPagedChunk.LoadMoreOption option) {
        return _unfilteredCollection.loadMoreElements(chunk, option);
    }

    @Override
    public CollectionLoadElementsOperation loadAtAsync(Collection collection, LoadAtTarget loadAtTarget) {
        // The collection argument is ignored and this wrapper is passed instead, so loading is
        // driven by the wrapped collection but aimed at the filtered view.
        return _unfilteredCollection.loadAtAsync(this, loadAtTarget);
    }

    @Override
    public void loadAtSync(LoadAtTarget loadAtTarget) throws Throwable {
        // Loads through the filtered chunks, which getChunks() creates on first use.
        getChunks().loadAt(loadAtTarget);
    }

    //////////////////////////////////////////////////////////////
    /////////////// COLLECTIONCHUNKS DELEGATION ////////////////
    //////////////////////////////////////////////////////////////

    @Override
    public void setSideloadedCollectionElements(List<CollectionElement> elements) {
        // Replacing the wrapped collection's elements makes the old filtered chunks stale, so they
        // are rebuilt from the new chunks and the current visibility map.
        _unfilteredCollection.setSideloadedCollectionElements(elements);
        _filteredChunks = _entityFactory.createFilteredCollectionChunks((CollectionChunks)_unfilteredCollection.getChunks(), _filteredCollectionData.getVisibilityMap(), _signalFactory);
    }

    @Override
    public IChunkList getChunks() {
        _readLock.lock();
        try {
            // Built on first call from the wrapped collection's chunks, which are cast to
            // CollectionChunks, plus the record's visibility map; later calls return the same
            // object.
            if (_filteredChunks == null) {
                _filteredChunks = _entityFactory.createFilteredCollectionChunks((CollectionChunks)_unfilteredCollection.getChunks(), _filteredCollectionData.getVisibilityMap(), _signalFactory);
            }
            return _filteredChunks;
        } finally {
            _readLock.unlock();
        }
    }

    //////////////////////////////////////////////////////
    ///////////////////DynaTrans Delegation////////////////
    /////////////////////////////////////////////////////

    @Override
    public OpenTo getOpenTo() {
        // Presentation and navigation settings come from the wrapped collection, so filtering does
        // not change layout or reading position.
        return _unfilteredCollection.getOpenTo();
    }

    @Override
    public boolean isPinnable() {
        return _unfilteredCollection.isPinnable();
    }

    @Override
    public boolean isHorizontalNavigationEnabled() {
        return _unfilteredCollection.isHorizontalNavigationEnabled();
    }

    @Override
    public ReadingPosition getReadingPosition() {
        return _unfilteredCollection.getReadingPosition();
    }

    @Override
    public String getFindElementHref() {
        return _unfilteredCollection.getFindElementHref();
    }


    @Override
    public DynamicSizedImageHref getDynamicBackgroundHref() {
        return _unfilteredCollection.getDynamicBackgroundHref();
    }

    @Override
    public String getBackgroundHref() {
        return _unfilteredCollection.getBackgroundHref();
    }

    @Override
    public Layout getLayout() {
        return _unfilteredCollection.getLayout();
    }

    @Override
    public boolean isDistilled(Context context) {
        return _unfilteredCollection.isDistilled(context);
    }

    @Override
    public HashMap<String, String> getRestrictedContentMetadataMap() {
        return _unfilteredCollection.getRestrictedContentMetadataMap();
    }

    //////////////////////////////////////////////////////
    /////////////////UsageCounting Delegation/////////////
    /////////////////////////////////////////////////////

    @Override
    public int incrementViewCount() {
        // View counts are kept on the wrapped collection, so views of a filtered collection add to
        // the unfiltered one's count.
        return _unfilteredCollection.incrementViewCount();
    }

    //////////////////////////////////////////////////////
    ///////////////////FilteredCollection///////////
    /////////////////////////////////////////////////////

    @Override
    public boolean hasFilteredCollection(String hash) {
        // The question is answered by the wrapped collection, which owns the filtered collections.
        return _unfilteredCollection.hasFilteredCollection(hash);
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(String hash) {
        // Nesting is not supported: the request is logged and null returned, so callers must
        // handle null from each of these overloads.
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor collectionDescriptor) {
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(FilteredCollectionData collectionData) {
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    //////////////////////////////////////////////////////
    ////FilteredCollection Persisted Field Helpers/////
    /////////////////////////////////////////////////////

    private void saveDataToPersistedFields() {
        // Copies every storage field into the record; persist() calls this just before saving the
        // record, so the record mirrors these fields at that point.
        _filteredCollectionData.setLocalStorageId(_localStorageId);
        _filteredCollectionData.setLastAccessedTime(_lastAccessedTime);
        _filteredCollectionData.setPinState(_pinState);
        _filteredCollectionData.setRoot(_root);
        _filteredCollectionData.setTempRoot(_tempRoot);
        _filteredCollectionData.setDownloadFlags(_downloadFlags);
    }

    private void loadDataFromPersistedFields() {
        // Mirror of saveDataToPersistedFields, plus the id, which only ever comes from the record;
        // called once from the constructor when the record is present.
        _id = _filteredCollectionData.getCollectionId();
        _localStorageId = _filteredCollectionData.getLocalStorageId();
        _lastAccessedTime = _filteredCollectionData.getLastAccessedTime();
        _pinState = _filteredCollectionData.getPinState();
        _root = _filteredCollectionData.getRoot();
        _tempRoot = _filteredCollectionData.getTempRoot();
        _downloadFlags = _filteredCollectionData.getDownloadFlags();
    }

}
