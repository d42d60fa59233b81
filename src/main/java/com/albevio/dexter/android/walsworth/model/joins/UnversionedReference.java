package com.albevio.dexter.android.walsworth.model.joins;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.Entity;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.Publication;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationOwner;
import com.albevio.dexter.android.walsworth.operation.OperationOwnerDelegate;
import com.albevio.dexter.android.walsworth.operation.update.EntityUpdateCheckOperation;
import com.albevio.dexter.android.walsworth.persistence.ModelObjectCache;
import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.albevio.dexter.android.walsworth.persistence.Persistent;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Wraps a reference to an {@link Entity} whose data model is not versioned.
 * 
 * @param <T>
 *        A versionless {@link Entity} type.
 */
@DatabaseTable
public class UnversionedReference<T extends Entity> implements OperationOwner, Persistent
{
    /**
     * Created in postConstruct, not in either constructor, so it is null until postConstruct has
     * run. Every setter that dispatches needs it.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<UnversionedReference<T>>>> _changedSignal;

    @Inject
    BackgroundExecutor _executor;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    SignalFactory _signalFactory;

    /**
     * Stored in the database, unlike _tryAutoVisibilityUpdate and _visibilityExpireTimestamp
     * below, which reset to their defaults whenever a reference is rebuilt from a row.
     */
    @DatabaseField(columnName = "forceAutoUpdate")
    private boolean _forceAutoUpdate = false;

    private boolean _tryAutoVisibilityUpdate = false;

    /**
     * -1 means visibility never expires. This value is kept only in memory.
     */
    private long _visibilityExpireTimestamp = -1;

    private boolean _hasPostConstructed = false;

    /**
     * Shared by all references and created on the first getDao() call.
     */
    static Dao<UnversionedReference, String> _dao = null;
    /**
     * Serializes createOrUpdate calls from every reference, not just calls on one instance.
     */
    public static final Object DATABASE_LOCK = new Object();
    
    @Inject
    static PersistenceManager _persistenceManager;
    
    /**
     * Depends on the static _persistenceManager, so static injection must have run before the
     * first call.
     */
    public static Dao<UnversionedReference, String> getDao() throws SQLException
    {
        if (_dao == null)
            _dao = _persistenceManager.createDao(UnversionedReference.class);
        return _dao;
    }

    /**
     * The ID of the {@link Entity} whose data model is not versioned.
     */
    @DatabaseField(id = true, columnName = "entityId", foreign = false)
    protected String _id;

    /**
     * The current {@link Entity}'s data model. It may represent the data model of an actual version, or the latest
     * version available at the time this reference was made. Clients can always get the latest version.
     */
    @DatabaseField(foreign = true, columnName = "currentVersion")
    private T _currentVersion;

    /**
     * The latest {@link Entity}'s data model. If this forms different references depending on the version of the
     * current {@link Entity}, then the latest version is the newest one it was associated with.
     */
    @DatabaseField(foreign = true, columnName = "latestVersion")
    private T _latestVersion;

    /**
     * If there is an update available, this flag determines if the current version should be updated immediately.
     */
    @DatabaseField(columnName = "tryAutoUpdate")
    private boolean _tryAutoUpdate;

    /**
     * ORMLite needs the default constructor.
     */
    UnversionedReference()
    {
        // A row loaded by ORMLite already matches the database, so it starts as persisted. The
        // loaded flags stay false, so the foreign version fields, which ORMLite fills with id-only
        // objects, are queried in full on first access.
        _persisted.set(true);
        _shouldPersist = true;
    }
    
    /**
     * Constructs an {@link UnversionedReference} that references a specific entity.
     * 
     * @param entityId
     *        The ID of the {@link Entity}.
     * @param entityVersion
     *        The current data model. Also used as the initial latest version data model.
     */
    public UnversionedReference(String entityId, T entityVersion)
    {
        _id = entityId;
        _currentVersion = entityVersion;
        _latestVersion = entityVersion;
        _tryAutoUpdate = false;
        _forceAutoUpdate = false;
        _tryAutoVisibilityUpdate = false;
        // Search collections are never written to the database. Every other entity type is.
        _shouldPersist = assignShouldPersist();
        // Ignore load from DB for non-persistent items
        _hasLoadedCurrent.set(true);
        _hasLoadedLatest.set(true);
    }

    /**
     * Decided once, from the version passed to the constructor, and fixed for the object's
     * lifetime.
     */
    private boolean assignShouldPersist()
    {
        if (_currentVersion instanceof Collection)
            return !((Collection)_currentVersion).isSearch();
        return true;
    }

    /**
     * Gets the ID of the {@link Entity} represented by this object.
     * 
     * @return An ID of an {@link Entity}'s versionless data model.
     */
    public String getEntityId()
    {
        _readLock.lock();
        try
        {
            return _id;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Gets the current version of the {@link Entity} represented by this object.
     * 
     * @return The state of an {@link Entity} at a certain version time.
     */
    private final AtomicBoolean _hasLoadedCurrent = new AtomicBoolean(false);
    /**
     * Loads at most once. getAndSet marks the field loaded even when the query throws, so a failed
     * load is not retried and the id-only object stays in place.
     */
    public T getCurrent()
    {
        synchronized(_hasLoadedCurrent)
        {
            // A null version is left as null and is never queried.
            if (!_hasLoadedCurrent.getAndSet(true) && _currentVersion != null)
            {
                try
                {
                    _currentVersion = (T)Entity.queryForId(_currentVersion.getId(), _currentVersion.getType());
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the current version from Database");
                }
            }
        }
        _readLock.lock();
        try
        {
            return _currentVersion;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Gets the latest version of the {@link Entity} represented by this object.
     * 
     * @return The state of an {@link Entity} at a certain version time.
     */
    private final AtomicBoolean _hasLoadedLatest = new AtomicBoolean(false);
    /**
     * Same one-time lazy load as getCurrent, applied to the latest version.
     */
    public T getLatest()
    {
        synchronized(_hasLoadedLatest)
        {
            if (!_hasLoadedLatest.getAndSet(true) && _latestVersion != null)
            {
                try
                {
                    _latestVersion = (T)Entity.queryForId(_latestVersion.getId(), _latestVersion.getType());
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the latest version from Database");
                }
            }
        }
        _readLock.lock();
        try
        {
            return _latestVersion;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Checks to determine if an {@link Entity} referenced by this object should be updated automatically. If false, the
     * application should not attempt any updates on the {@link Entity}. If this is true, then the application should
     * immediately update the current {@link Entity} to the latest version, after which time this flag must be set to
     * false. Note that this method alone cannot state if there is actually something to update, it only determines if
     * one should.
     * 
     * @return The flag indicating that this {@link Entity} should be updated.
     */
    public boolean shouldTryAutoUpdate()
    {
        _readLock.lock();
        try
        {
            return _tryAutoUpdate;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Sets whether the {@link Entity} should automatically update. The object does not perform the update to the
     * {@link Entity} and does not mark the {@link Entity} as updated.
     * 
     * @param shouldUpdate
     *        If the {@link Entity} should be updated.
     */
    public void setTryAutoUpdate(boolean shouldUpdate)
    {
        boolean updated = false;
        _writeLock.lock();
        try
        {
            if (_tryAutoUpdate != shouldUpdate)
            {
                _tryAutoUpdate = shouldUpdate;
                updated = true;
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
        }
        if (updated)
        {
            // Dispatched after the lock is released. The old value is the negation of the new one,
            // because a change is only recorded when the value actually flips.
            _changedSignal.dispatch(PropertyChange.createList(this,"tryAutoUpdate", !shouldUpdate, shouldUpdate));
        }
    }

    /**
     * Checks to determine if an {@link Entity} referenced by this object should be updated automatically, regardless of
     * it is a sideloaded object. If false, the application should not attempt any updates on the {@link Entity}. If
     * this is true, then the application should immediately update the current {@link Entity} to the latest version,
     * after which time this flag must be set to false. Note that this method alone cannot state if there is really
     * something to update, it only determines if one should.
     * 
     * @return The flag indicating that this {@link Entity} should be updated.
     */
    public boolean shouldForceAutoUpdate()
    {
        _readLock.lock();
        try
        {
            return _forceAutoUpdate;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Sets whether the {@link Entity} should automatically update. The object does not perform the update to the
     * {@link Entity} and does not mark the {@link Entity} as updated.
     * 
     * @param shouldUpdate
     *        If the {@link Entity} should be updated.
     */
    public void setForceAutoUpdate(boolean shouldUpdate)
    {
        // Has no effect on sideloaded entities. A null current version still accepts the change.
        Entity currentVersion = getCurrent();
        if (currentVersion == null || !currentVersion.isSideloaded())
        {
            _writeLock.lock();
            _forceAutoUpdate = shouldUpdate;
            _persisted.set(false);
            _writeLock.unlock();
        }
    }

    /**
     * Checks to determine if an {@link Entity} referenced by this object should update visibility automatically. If
     * false, the application should not attempt any updates on the {@link Entity}. If this is true, then the
     * application should immediately update the current {@link Entity} visibility to the latest values, after which time
     * this flag must be set to false. Note that this method alone cannot state if there is actually something to update,
     * it only determines if one should.
     * 
     * @return The flag indicating that this {@link Entity} should be updated.
     */
    public boolean shouldTryAutoVisibilityUpdate()
    {
        _readLock.lock();
        try
        {
            return _tryAutoVisibilityUpdate;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Sets whether the {@link Entity} should automatically update visibility. The object does not perform the update to
     * the {@link Entity} and does not mark the {@link Entity} as updated.
     * 
     * @param shouldUpdate
     *        If the {@link Entity} should be updated.
     */
    public void setTryAutoVisibilityUpdate(boolean shouldUpdate)
    {
        _writeLock.lock();
        _tryAutoVisibilityUpdate = shouldUpdate;
        _persisted.set(false);
        _writeLock.unlock();
    }

    /**
     * Gets the changed signal for this object.
     * 
     * @return The object's changed signal.
     */
    public Signal<List<PropertyChange<UnversionedReference<T>>>> getChangedSignal()
    {
        return _changedSignal;
    }

    /**
     * Checks to see if there is a current and later version of the entity.
     * 
     * @return True if there is an update available, otherwise false.
     */
    public boolean canUpdate()
    {
        // Equality comes from the entities' equals. An update is available when current and latest
        // differ.
        T current = getCurrent();
        return current != null && !current.equals(getLatest());
    }

    /**
     * Gets the timestamp value when {@link FilteredCollection}'s visibility should be checked again.
     * 
     * @return The timestamp in milleseconds since Jan 1, 1970 when for when to next time to query for visibility,
     *         -1 if it the visibility does not expire.
     */
    public long getVisibilityExpireTimestamp()
    {
        _readLock.lock();
        try
        {
            return _visibilityExpireTimestamp;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Makes the latest version of this object the current version.
     * 
     * @param overridePinState
     *        Tells the method if it should or should not override the pin state.
     */
    public void update(boolean overridePinState)
    {
        // Without the override, a Collection is only updated when its pin state is NONE. Every
        // other entity type always passes this check.
        if (overridePinState
                || !(_currentVersion instanceof Collection)
                || ((FilteredCollection)_currentVersion).isPinStateSet(FilteredCollection.PinState.NONE))
        {
            _writeLock.lock();
            try
            {
                // canUpdate takes the read lock. This thread already holds the write lock, and the
                // lock is reentrant, so this does not block.
                if (canUpdate())
                {
                    T oldCurrent = _currentVersion;
                    _currentVersion = _latestVersion;
                    _persisted.set(false);
                    // Listeners run while the write lock is held, so other threads block on this
                    // reference until they return.
                    _changedSignal.dispatch(PropertyChange.createList(this,"currentVersion", oldCurrent, _currentVersion));
                    // The queued persist takes the read lock. It therefore waits until this write
                    // lock is released and stores the final state.
                    backgroundPersist();
                }
            }
            finally
            {
                _writeLock.unlock();
            }
        }
    }

    /**
     * Updates the latest version of the {@link Entity}.
     * 
     * @param latest
     *        The latest version of the {@link Entity}.
     */
    public void setLatest(T latest)
    {
        _writeLock.lock();
        try
        {
            // A new latest version counts as a change if it is not equal to the previous one, or
            // if its self href differs.
            if (!latest.equals(getLatest()) || latest.getSelfHref() != getLatest().getSelfHref())
            {
                T oldLatest = getLatest();
                _latestVersion = latest;
                _persisted.set(false);
                // When the current version is only a shell and a full latest version arrives,
                // current takes the latest at once. This happens regardless of the auto-update
                // flags, which are cleared.
                if (!getLatest().isShell() && getCurrent().isShell())
                {
                    T oldCurrent = _currentVersion;
                    _currentVersion = _latestVersion;
                    setUpdateCompleted();
                    _changedSignal.dispatch(PropertyChange.createList(this, "currentVersion", oldCurrent, _currentVersion));
                }
                else if (_tryAutoVisibilityUpdate || _forceAutoUpdate || !(_currentVersion instanceof SharedResource) && _tryAutoUpdate)
                {
                    // && binds tighter than ||. The visibility or force flag alone triggers this
                    // branch, while _tryAutoUpdate only counts when the current version is not a
                    // SharedResource. The flags are cleared first, then update(true) bypasses the
                    // pin-state check.
                    setUpdateCompleted();
                    update(true);
                }
                else
                {
                    // No automatic update applies, so listeners only learn that a newer version is
                    // available.
                    _changedSignal.dispatch(PropertyChange.createList(this, "latestVersion", oldLatest, _latestVersion));
                }
                // Runs for all three branches, so any change to the latest version gets stored.
                backgroundPersist();    
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * Set the timestamp value when {@link FilteredCollection}'s visibility should be checked again.
     * 
     * @param timestamp
     *        Timestamp in milleseconds since Jan 1, 1970 when for the next visibility check; value of -1 means it
     *        should never expire.
     */
    public void setVisibilityExpireTimestamp(long timestamp)
    {
        _writeLock.lock();
        _visibilityExpireTimestamp = timestamp;
        _writeLock.unlock();
    }

    /**
     * Checks for an update to the latest version of this object.
     * 
     * @return Returns an operation that starts checking for latest version of this content.
     */
    public EntityUpdateCheckOperation checkForUpdate()
    {
        return checkForUpdate(false, false);
    }

    /**
     * Checks for an update to the latest version of this object.
     * 
     * @param isTopLevelCollection
     *        Tells if the collection is or is not a top level collection.
     * @param forceVisibilityUpdate
     *        Tells the system if the user forced a visibility check on this object.
     * @return Returns an operation that starts checking for latest version of this content.
     */
    public EntityUpdateCheckOperation checkForUpdate(boolean isTopLevelCollection, boolean forceVisibilityUpdate)
    {
        // Lookup and creation happen under one monitor, so concurrent callers share a single check
        // operation rather than starting two.
        synchronized(_updateCheckLock)
        {
            EntityUpdateCheckOperation entityUpdateCheck = null;
            // Any registered EntityUpdateCheckOperation is reused, even one created with different
            // flags.
            for (Operation<?> operation : getCurrentOperations().values())
            {
                if (operation instanceof EntityUpdateCheckOperation)
                {
                    entityUpdateCheck = (EntityUpdateCheckOperation)operation;
                    break;
                }
            }
            if (entityUpdateCheck == null)
            {
                Operation<?> op = null;
                // The operation kind follows the current version's type. The two boolean arguments
                // are used only for FilteredCollection.
                if (getCurrent() instanceof Publication)
                    op = _operationFactory.createPublicationUpdateCheckOperation((UnversionedReference<Publication>)this);
                else if (getCurrent() instanceof FilteredCollection)
                    op = _operationFactory.createCollectionUpdateCheckOperation((UnversionedReference<FilteredCollection>)this,
                            isTopLevelCollection, forceVisibilityUpdate);
                else
                    op = _operationFactory.createEntityUpdateCheckOperation(this);
                try
                {
                    op.start(_executor);
                }
                catch (Operation.DoubleStartException e)
                {
                    // The operation is still returned after this is logged.
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
                // Relies on every factory method returning an EntityUpdateCheckOperation.
                entityUpdateCheck = (EntityUpdateCheckOperation)op;
            }
            return entityUpdateCheck;
        }
    }

    /**
     * Checks to see if a collection is visible.
     * 
     * @return Returns an operation that starts a added collection and checks for visibility.
     */
    public EntityUpdateCheckOperation checkForVisibility()
    {
        synchronized(_updateCheckLock)
        {
            EntityUpdateCheckOperation collectionVisibilityCheckOperation = null;
            // Returns null unless the current version is a FilteredCollection.
            if (getCurrent() instanceof FilteredCollection)
            {
                collectionVisibilityCheckOperation = getOrCreateCollectionVisibilityCheckOperation();
                // resume() is called on both a reused operation and a newly created one.
                collectionVisibilityCheckOperation.resume();
            }    
            return collectionVisibilityCheckOperation;
        }
    }

    /**
     * Returns a collection visibility check operation for this collection.
     * 
     * @return Returns a visibility check operation associated with this collection.
     */
    private EntityUpdateCheckOperation getOrCreateCollectionVisibilityCheckOperation()
    {
        // Reentrant with the monitor already held by checkForVisibility.
        synchronized(_updateCheckLock)
        {
            EntityUpdateCheckOperation visibilityCheckOperation = null;
            for (Operation<?> operation : getCurrentOperations().values())
            {
                if (operation instanceof EntityUpdateCheckOperation)
                {
                    visibilityCheckOperation = (EntityUpdateCheckOperation)operation;
                    break;
                }
            }
            // A new operation is created here but not started. The caller decides when it runs.
            if (visibilityCheckOperation == null)
            {
                visibilityCheckOperation =
                    _operationFactory.createCollectionVisibilityCheckOperation((UnversionedReference<FilteredCollection>)this);
            }
            return visibilityCheckOperation;
        }
    }

    /**
     * Marks that the update was completed. This sets the auto update, force update and auto visibility update flags to
     * false but does not perform the update.
     */
    public void setUpdateCompleted()
    {
        _writeLock.lock();
        try
        {
            if (_tryAutoUpdate)
            {
                _tryAutoUpdate = false;
                _changedSignal.dispatch(PropertyChange.createList(this,"tryAutoUpdate", true, _tryAutoUpdate));
                _persisted.set(false);
            }
            if (_forceAutoUpdate)
            {
                _forceAutoUpdate = false;
                _changedSignal.dispatch(PropertyChange.createList(this,"forceAutoUpdate", true, _forceAutoUpdate));
                _persisted.set(false);
            }
            // No signal and no persist here, because this flag is not a database field.
            if (_tryAutoVisibilityUpdate)
                _tryAutoVisibilityUpdate = false;
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * postConstruct runs its setup only once per instance.
     */
    @Override
    public boolean shouldPostConstruct()
    {
        return !_hasPostConstructed;
    }

    @Override
    public void postConstruct()
    {
        // Set first, so shouldPostConstruct reports false from here on.
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.<List<PropertyChange<UnversionedReference<T>>>> createSignal();
        // Putting this instance into the DAO's object cache makes later DAO lookups by this entity
        // ID return this same object rather than a second copy.
        try
        {
            ((ModelObjectCache)UnversionedReference.getDao().getObjectCache()).silentPut(
                UnversionedReference.class, getEntityId(), this);
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an UnversionedReference to the ModelObjectCache");
        }
        // Writes a newly built reference to the database. For one loaded from a row, it does
        // nothing, because _persisted is already true.
        backgroundPersist();

    }

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * Field initializers run before either constructor body, so the constructors above can set
     * these even though they are declared here.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    private final boolean _shouldPersist;

    /**
     * While true, persist never writes, whatever the value of _persisted.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    
    @Override
    public void persist() throws SQLException
    {
        if (_shouldPersist)
        {
            _readLock.lock();
            try
            {
                // getAndSet claims the pending write, so concurrent persist calls store a change
                // only once. Holding the read lock keeps writers from changing fields mid-write.
                if (!_unpersisted.get() && !_persisted.getAndSet(true))
                {
                    boolean written = false;
                    try
                    {
                        synchronized(DATABASE_LOCK)
                        {
                            UnversionedReference.getDao().createOrUpdate(this);
                        }
                        written = true;
                    }
                    finally
                    {
                        if (!written)
                            _persisted.set(false);
                    }
                    DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", this.getClass().getSimpleName(), _id,
                        this.hashCode());
                }
            }
            finally
            {
                _readLock.unlock();
            }
        }
    }

    public void backgroundPersist()
    {
        // The executor thread must take the read lock, so when the caller holds the write lock,
        // this task cannot run until that lock is released.
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    persist();
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", UnversionedReference.this);
                }
            }
        });
    }

    public Map<String, Operation<?>> getCurrentOperations()
    {
        return _operationOwnerDelegate.getCurrentOperations();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation()
    {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation)
    {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation)
    {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key)
    {
        return _operationOwnerDelegate.validateKey(key);
    }

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    protected final Object _updateCheckLock = new Object();
}
