/*
 * Stores one entry of a collection's contents as a database row. The row links the owning
 * Collection to a content element by type and identifier, plus a chunk, an index, a sort value, a
 * card template and a saved scroll position. The collection and card template are reloaded once by
 * id. The content element comes from a sideloaded instance, a versioned lookup, or an
 * UnversionedReference, depending on its type. Field access goes through a read-write lock, while
 * the _persisted and _unpersisted flags decide whether persist writes a row and unpersist deletes
 * one. postConstruct must run before any change signal is dispatched, because it creates
 * _changedSignal.
 */
package com.albevio.dexter.android.walsworth.model.joins;

import com.albevio.dexter.android.walsworth.collectionview.controller.NavigationController;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Banner;
import com.albevio.dexter.android.walsworth.model.Card;
import com.albevio.dexter.android.walsworth.model.CardTemplate;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.model.ScrollPosition;
import com.albevio.dexter.android.walsworth.model.enums.EntityType;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationOwner;
import com.albevio.dexter.android.walsworth.operation.OperationOwnerDelegate;
import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.albevio.dexter.android.walsworth.persistence.Persistent;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class CollectionElement implements OperationOwner, Persistent {

    @Inject
    static PersistenceManager _persistenceManager;
    static Dao<CollectionElement, Integer> _dao = null;

    /**
     * Builds the DAO on first call through the statically injected PersistenceManager, then
     * returns the cached one.
     */
    public static Dao<CollectionElement, Integer> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(CollectionElement.class, Integer.class);
        }

        return _dao;
    }

    /**
     * persist and unpersist hold this monitor around their DAO calls, so writes to this table from
     * every instance run one at a time.
     */
    public static final Object DATABASE_LOCK = new Object();

    @Inject SignalFactory _signalFactory;
    @Inject BackgroundExecutor _executor;
    @Inject EntityFactory _entityFactory;

    /**
     * The database assigns this on first insert; createOrUpdate relies on it to choose between
     * insert and update.
     */
    @DatabaseField(generatedId = true)
    private int _id;

    /**
     * Collection, chunk and index form a unique combination, so one slot in a collection cannot
     * hold two rows. contentQueryIndex also covers the content identifier.
     */
    @DatabaseField(columnName = "collectionId", foreign = true, indexName = "contentQueryIndex", uniqueCombo = true)
    private Collection _collection;

    @DatabaseField(columnName = "contentElementType")
    private EntityType _contentElementType;

    @DatabaseField(columnName = "contentElementId", indexName = "contentQueryIndex")
    private String _contentElementIdentifier;

    @DatabaseField(columnName = "chunkId", indexName = "contentQueryIndex", uniqueCombo = true)
    private int _chunkId;

    @DatabaseField(columnName = "index", indexName = "contentQueryIndex", uniqueCombo = true)
    private int _index;

    /**
     * Loaded rows hold only the template's id here; getCardTemplate replaces it with the full row
     * on first call.
     */
    @DatabaseField(columnName = "cardTemplateId", foreign = true)
    private CardTemplate _cardTemplate;

    @DatabaseField(columnName = "sortValue")
    private String _sortValue = null;

    /**
     * Stored in one column through Java serialization; postConstruct drops a loaded value that no
     * longer passes isValid.
     */
    @DatabaseField(columnName = "scrollPosition", dataType=DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition;

    private UnversionedReference<ContentElement> _unversionedContentElement = null;
    private ContentElement<?> _versionedContentElement = null;

    private boolean _hasPostConstructed = false;
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected SignalFactory.SignalImpl<List<PropertyChange<CollectionElement>>> _changedSignal;

    private Card _card = null;

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    /**
     * The public constructor sets the two load flags to true, since it is given full objects. Rows
     * read through the no-argument constructor leave them false, so the first getter queries the
     * full object.
     */
    private final AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);
    private final AtomicBoolean _hasLoadedCollection = new AtomicBoolean(false);
    private final AtomicBoolean _hasCreatedCard = new AtomicBoolean(false);
    /**
     * _persisted true means no pending write. _unpersisted true means persist must never write the
     * row.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    private boolean _isReady = false;
    private boolean _isPaywallShown = false;

    private ContentElement<?> _sideloadedContentElement = null;

    /**
     * ORMLite uses this when reading rows; the element is marked persisted because its state
     * already matches the database.
     */
    CollectionElement() {
        _persisted.set(true);
    }

    /**
     * contentElement must be non-null, since its identifier, type and sideloaded flag are read
     * here. Passing persisted as false sets _unpersisted, and nothing in this class clears it, so
     * persist never writes such an element.
     */
    public CollectionElement(Collection collection, ContentElement<?> contentElement, int chunkId, int index, String sortValue, CardTemplate cardTemplate, boolean persisted) {
        _collection = collection;
        _versionedContentElement = contentElement;
        _contentElementIdentifier = this.getIdentifier(contentElement);
        _contentElementType = EntityType.parse(contentElement);
        _chunkId = chunkId;
        _index = index;
        _sortValue = sortValue;
        _cardTemplate = cardTemplate;

        _hasLoadedCardTemplate.set(true);
        _hasLoadedCollection.set(true);

        _unpersisted.set(persisted ? false : true);

        // A sideloaded element is kept directly, so getContentElement returns it without a lock or
        // a query.
        if(contentElement.isSideloaded()) {
            _sideloadedContentElement = contentElement;
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !this._hasPostConstructed;
    }

    /**
     * Articles, banners and dynamic banners are keyed by getId and collections by getEntityId. Any
     * other type yields null.
     */
    private String getIdentifier(ContentElement element) {
        return (element instanceof Article) ? element.getId() : (element instanceof Banner) ? element.getId() : (element instanceof DynamicBanner) ? element.getId() : (element instanceof Collection) ? element.getEntityId() : null;
    }

    public Collection getCollection() {
        synchronized (this._hasLoadedCollection) {
            // getAndSet flips the flag before the query, so the reload is tried once. If it
            // throws, the id-only object is kept and never retried. Locking on the flag makes
            // other first callers wait for the load.
            if (!this._hasLoadedCollection.getAndSet(true) && this._collection != null) {
                synchronized (Collection.DATABASE_LOCK) {
                    try {
                        this._collection = Collection.getDao().queryForId(this._collection.getId());
                    }
                    catch (SQLException sqlEx) {
                        DpsLog.e(DpsLogCategory.DATABASE, sqlEx, "Failed to load Collection from Database");
                    }
                }
            }
        }

        this._readLock.lock();

        try {
            return this._collection;
        }
        finally {
            this._readLock.unlock();
        }
    }

    /**
     * The sideloaded instance wins, then a versioned lookup cached in _versionedContentElement,
     * then the unversioned reference's current value. A database error logs and returns null.
     */
    public ContentElement<?> getContentElement() {
        ContentElement<?> element;

        if (this._sideloadedContentElement != null) {
            element = this._sideloadedContentElement;
        }
        else {
            this._readLock.lock();

            try {
                if (this.isVersioned()) {
                    if (this._versionedContentElement == null) {
                        // Queried by identifier and type name on first call, then reused.
                        this._versionedContentElement = ContentElement.queryById(this._contentElementIdentifier, this._contentElementType.toString());
                    }

                    return this._versionedContentElement;
                }

                final UnversionedReference<ContentElement> reference = this.getUnversionedReference();
                // A missing reference row gives null instead of throwing.
                return (reference != null) ? reference.getCurrent() : null;
            }
            catch (SQLException sqlEx) {
                DpsLog.e(DpsLogCategory.DATABASE, sqlEx, "There was a problem getting a ContentElement");
                element = null;
            }
            finally {
                this._readLock.unlock();
            }
        }

        return element;
    }

    /**
     * FILTERED_COLLECTION and VIEW give false and resolve through UnversionedReference; VIEW also
     * logs a warning. Every other type is versioned.
     */
    public boolean isVersioned() {
        this._readLock.lock();

        boolean result = false;
        try {
            switch (this._contentElementType) {
                case FILTERED_COLLECTION:
                    break;
                case VIEW:
                    DpsLog.w(DpsLogCategory.MODEL, "CollectionElement contains an unfiltered collection");
                    break;
                default:
                    result = true;
                    break;
            }
        }
        finally {
            this._readLock.unlock();
        }

        return result;
    }

    /**
     * Clearing _persisted marks the row dirty, so the next persist writes it.
     */
    public void setChunkId(int id) {
        this._writeLock.lock();

        try {
            this._chunkId = id;
            this._persisted.set(false);
        }
        finally {
            this._writeLock.unlock();
        }
    }

    public int getChunkId() {
        this._readLock.lock();

        try {
            return this._chunkId;
        }
        finally {
            this._readLock.unlock();
        }
    }

    public int getIndex() {
        this._readLock.lock();

        try {
            return this._index;
        }
        finally {
            this._readLock.unlock();
        }
    }

    public void setIndex(int index) {
        this._writeLock.lock();

        try {
            this._index = index;
            this._persisted.set(false);
        }
        finally {
            this._writeLock.unlock();
        }
    }

    /**
     * A content element that fails to load is null, which is neither banner type, so the result is
     * true.
     */
    public boolean isViewable() {
        final ContentElement<?> contentElement = this.getContentElement();

        return !(contentElement instanceof Banner) && !(contentElement instanceof DynamicBanner);
    }

    public int getId() {
        this._readLock.lock();

        try {
            return this._id;
        }
        finally {
            this._readLock.unlock();
        }
    }

    public String getSortValue() {
        this._readLock.lock();

        try {
            return this._sortValue;
        }
        finally {
            this._readLock.unlock();
        }
    }

    /**
     * Follows the same load-once pattern as getCollection, using CardTemplate's DAO and lock.
     */
    public CardTemplate getCardTemplate() {
        synchronized(this._hasLoadedCardTemplate) {
            if(!this._hasLoadedCardTemplate.getAndSet(true) && this._cardTemplate != null) {
                synchronized (CardTemplate.DATABASE_LOCK) {
                    try {
                        this._cardTemplate = CardTemplate.getDao().queryForId(this._cardTemplate.getId());
                    } catch (SQLException sqlEx) {
                        DpsLog.e(DpsLogCategory.DATABASE, sqlEx, "Failed to load CardTemplate from Database");
                    }
                }
            }
        }

        this._readLock.lock();

        try {
            return this._cardTemplate;
        }
        finally {
            this._readLock.unlock();
        }
    }

    public Signal<List<PropertyChange<CollectionElement>>> getChangedSignal() {
        return this._changedSignal;
    }

    /**
     * Queried by content identifier under UnversionedReference.DATABASE_LOCK and cached. If the
     * query fails or finds no row, the field stays null and the next call queries again.
     */
    public UnversionedReference<ContentElement> getUnversionedReference() {
        if (this._unversionedContentElement == null) {
            try {
                synchronized (UnversionedReference.DATABASE_LOCK) {
                    this._unversionedContentElement = UnversionedReference.getDao().queryForId(this._contentElementIdentifier);
                }
            } catch (SQLException sqlEx) {
                DpsLog.e(DpsLogCategory.DATABASE, sqlEx, "Failed to load Unversioned Collection reference form the Database");
            }
        }

        return this._unversionedContentElement;
    }

    /**
     * A failure is only logged at debug level. persist has already reset _persisted by then, so a
     * later persist tries the write again.
     */
    public void backgroundPersist() {
        this._executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    CollectionElement.this.persist();
                }
                catch (SQLException e) {
                    DpsLog.d(DpsLogCategory.DATABASE, "Fail to persist CollectionElement");
                }
            }
        });
    }

    /**
     * The new position is null and forcing is off, so the field is cleared and marked dirty but no
     * change signal is sent.
     */
    public void resetScrollPosition() {
        this.setScrollPosition(null, new NavigationController.ScrollDescriptor(this, false), false);
        this.backgroundPersist();
    }
    
    /**
     * An invalid non-null position is logged and ignored. When both old and new are set and
     * differ, a signal goes out only if equalsIntervalIndexWindow says they differ. A change from
     * or to null updates and marks dirty but signals only when forced. For example, old null, new
     * P and force false stores P without dispatching.
     */
    public void setScrollPosition(ScrollPosition newPosition, NavigationController.ScrollDescriptor descriptor, boolean forceSignalDispatch) {
        if (newPosition != null && !newPosition.isValid()) {
            DpsLog.e(DpsLogCategory.MODEL, "Scroll position is invalid. Ignoring. %s", newPosition);
        }
        else {
            boolean requiresDispatch = forceSignalDispatch;
            this._writeLock.lock();
            // The old position is captured under the write lock so the signal carries the value
            // this call replaced.
            final ScrollPosition oldPosition = this._scrollPosition;

            try {
                if (this._scrollPosition != null || newPosition != null) {
                    if (this._scrollPosition != null && newPosition != null) {
                        if (!this._scrollPosition.equals(newPosition)) {
                            requiresDispatch |= !this._scrollPosition.equalsIntervalIndexWindow(newPosition);
                            this._scrollPosition = newPosition;
                            this._persisted.set(false);
                        }
                    }
                    else {
                        this._scrollPosition = newPosition;
                        this._persisted.set(false);
                    }
                }
            }
            finally {
                this._writeLock.unlock();
            }
    
            // Identifies the element in the log by its versioned name if loaded, otherwise by the
            // reference's entity id.
            if (this._versionedContentElement != null) {
                DpsLog.v(DpsLogCategory.MODEL, "CollectionElement %s setScrollPosition %s", this._versionedContentElement.getName(), this._scrollPosition);
            }
            else if (this._unversionedContentElement != null) {
                DpsLog.v(DpsLogCategory.MODEL, "CollectionElement %s setScrollPosition %s", this._unversionedContentElement.getEntityId(), this._scrollPosition);
            }
    
            if (requiresDispatch) {
                // Dispatched after the write lock is released, so listeners run without holding
                // it.
                this._changedSignal.dispatch(PropertyChange.createList(this, "scrollPosition", oldPosition, newPosition, descriptor));
            }
        }
    }

    public ScrollPosition getScrollPosition() {
        this._readLock.lock();

        try {
            return this._scrollPosition;
        }
        finally {
            this._readLock.unlock();
        }
    }

    /**
     * Only a real change builds and dispatches a change entry; setting the same value again sends
     * nothing.
     */
    public void setReady(boolean ready) {
        List<PropertyChange<CollectionElement>> changeList = null;

        if (ready != this._isReady) {
            changeList = PropertyChange.createList(this, "isReady", this._isReady, ready);

            this._isReady = ready;
        }

        if (changeList != null && !changeList.isEmpty()) {
            this._changedSignal.dispatch(changeList);
        }
    }

    public boolean isReady() {
        return this._isReady;
    }

    /**
     * Follows the same rule as setReady: a repeated value sends no signal.
     */
    public void setPaywallShown(boolean paywallShown) {
        List<PropertyChange<CollectionElement>> changeList = null;

        if (paywallShown != this._isPaywallShown) {
            changeList = PropertyChange.createList(this, "isPaywallShown", this._isPaywallShown, paywallShown);

            this._isPaywallShown = paywallShown;
        }

        if (changeList != null && !changeList.isEmpty()) {
            this._changedSignal.dispatch(changeList);
        }
    }

    public boolean isPaywallShown() {
        return this._isPaywallShown;
    }

    /**
     * Versioned elements always give false; unversioned ones defer to their UnversionedReference.
     */
    public boolean canUpdate() {
        return this.isVersioned() ? false : this.getUnversionedReference().canUpdate();
    }

    /**
     * Uses the injected _signalFactory and _entityFactory, so it must follow injection; afterwards
     * shouldPostConstruct returns false. A new element holding an unversioned-type content element
     * gets its reference from the entity factory here instead of the database.
     */
    @Override
    public void postConstruct() {
        this._hasPostConstructed = true;
        this._changedSignal = this._signalFactory.createSignal();

        if((this._versionedContentElement != null) && !isVersioned()) {
            this._unversionedContentElement = this._entityFactory.getOrCreateUnversionedReference(this._versionedContentElement.getEntityId(), this._versionedContentElement);
        }

        // The invalid position is dropped only in memory. _persisted is left as is, so the stored
        // row keeps it until another change is written.
        if(this._scrollPosition != null && !this._scrollPosition.isValid()) {
            DpsLog.e(DpsLogCategory.MODEL, "We persisted an invalid scroll position to a CollectionElement. Clearing scroll position. %s", this._scrollPosition);
            this._scrollPosition = null;
        }
    }

    /**
     * Elements of search collections are never written or deleted; elements with no collection
     * are.
     */
    private boolean shouldPersist() {
        return (this._collection == null) || !this._collection.isSearch();
    }

    /* (non-Javadoc)
     * @see com.albevio.dexter.android.walsworth.persistence.Persistent#persist()
     */
    @Override
    public void persist() throws SQLException {
        // The read lock keeps setters from changing fields during the write. getAndSet claims the
        // pending write so a concurrent persist skips it. On failure the flag is reset, so a later
        // call retries.
        if(shouldPersist()) {
            this._readLock.lock();

            try {
                if (!this._persisted.getAndSet(true) && !this._unpersisted.get()) {
                    synchronized (DATABASE_LOCK) {
                        try {
                            this.getDao().createOrUpdate(this);
                        }
                        catch (SQLException sqlEx) {
                            this._persisted.set(false);
                            throw sqlEx;
                        }
                    }
                }
            }
            finally {
                this._readLock.unlock();
            }
        }
    }

    /**
     * Deletes the row at most once; later calls do nothing. _unpersisted is set before the delete,
     * so a failed delete is not retried. Setting _persisted afterwards clears any pending write.
     */
    public void unpersist() throws SQLException {
        if(shouldPersist()) {
            this._writeLock.lock();

            try {
                if(!this._unpersisted.getAndSet(true)) {
                    synchronized(DATABASE_LOCK) {
                        this.getDao().delete(this);
                    }

                    this._persisted.set(true);
                }
            }
            finally {
                this._writeLock.unlock();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.albevio.dexter.android.walsworth.operation.OperationOwner#getCurrentStateChangingOperation()
     */
    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return this._operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    /* (non-Javadoc)
     * @see com.albevio.dexter.android.walsworth.operation.OperationOwner#registerOperation(com.albevio.dexter.android.walsworth.operation.Operation)
     */
    @Override
    public void registerOperation(Operation<?> operation) {
        this._writeLock.lock();

        try {
            this._operationOwnerDelegate.registerOperation(operation);
        }
        finally {
            this._writeLock.unlock();
        }
    }

    /* (non-Javadoc)
     * @see com.albevio.dexter.android.walsworth.operation.OperationOwner#operationComplete(com.albevio.dexter.android.walsworth.operation.Operation)
     */
    @Override
    public void operationComplete(Operation<?> operation) {
        this._writeLock.lock();

        try {
            this._operationOwnerDelegate.operationComplete(operation);
        }
        finally {
            this._writeLock.unlock();
        }
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return this._operationOwnerDelegate.validateKey(key);
    }

    /**
     * Reads the raw field rather than getCollection, so an id-only collection that is not yet
     * loaded still counts as present.
     */
    public boolean isTopLevelCollection() {
        return this._collection == null && this._sideloadedContentElement == null;
    }
}
