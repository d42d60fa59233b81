/*
 * ORMLite-mapped record for one filtered collection: its id, pin state, access time, storage
 * folders, download flags, visibility map and hash, and local storage id. Setters and the lazy
 * getters clear _persisted, and persist writes the row only when that flag was clear.
 * postConstruct must run after injection: it creates the change signal, registers the instance in
 * the DAO's object cache and schedules a background persist. The lazy folder getters place missing
 * folders under the app's cache or files directory, each named by the storage id.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.vo.CollectionDescriptor;
import com.albevio.dexter.android.walsworth.persistence.ModelObjectCache;
import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.albevio.dexter.android.walsworth.persistence.Persistent;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.PrimitiveUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class FilteredCollectionData implements Persistent{

    /**
     * Static and filled by static injection; getDao needs it before the first call.
     */
    @Inject static PersistenceManager _persistenceManager;
    @Inject BackgroundExecutor _executor;
    @Inject SignalFactory _signalFactory;
        
    protected SignalFactory.SignalImpl<List<PropertyChange<FilteredCollectionData>>> _changedSignal;
    
    /**
     * Cached after the first getDao call and shared by all instances.
     */
    static Dao<FilteredCollectionData, String> _dao = null;

    /**
     * Shared by all instances so that createOrUpdate calls run one at a time.
     */
    public static final Object DATABASE_LOCK = new Object();
    
    /**
     * Primary key, derived from the descriptor in the public constructor.
     */
    @DatabaseField(columnName = "collectionId", id = true)
    private String _collectionId = null;
    
    @DatabaseField(columnName = "pinState")
    protected int _pinState = FilteredCollection.PinState.NONE.mask;
    
    @DatabaseField(columnName = "lastAccessedTime")
    protected long _lastAccessedTime;
    
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
    protected File _tempRoot = null;
    
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;
    
    @DatabaseField(columnName = "downloadFlags")
    protected int _downloadFlags = FilteredCollection.DownloadPart.NOTHING.mask;
    
    @DatabaseField(columnName = "visibilityMap", dataType = DataType.SERIALIZABLE)
    private HashMap<String, Boolean> _visibilityMap = null;
    
    @DatabaseField(columnName = "visibilityHash")
    private String _visibilityHash = null;
    
    @DatabaseField(columnName = "localStorageId")
    protected String _localStorageId;
    
    private boolean _hasPostConstructed = false;

    /**
     * persist and the lazy getters take only the read lock, so they can run together. The per-flag
     * monitors keep each lazy fill single.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * False means in-memory state may differ from the stored row. Every setter and every lazy fill
     * clears it, and a successful persist sets it.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * While true, persist writes nothing even if changes are pending.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    public static Dao<FilteredCollectionData, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FilteredCollectionData.class);
        }
        return _dao;        
    }

    /**
     * Used by the injection adapter and for rows read back through the DAO. State starts marked as
     * stored, and _isSearch is false, so such objects can persist.
     */
    FilteredCollectionData() {
        _persisted.set(true);
        _isSearch = false;
    }
    
    /**
     * Each flag lets its lazy fill run at most once per instance and also serves as that fill's
     * monitor.
     */
    private final AtomicBoolean _haveLoadedTempRoot = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedRoot = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedLocalStorageId = new AtomicBoolean(false);
    /**
     * Search collections are never written, because persist returns at once.
     */
    private final boolean _isSearch;
    
    /**
     * A new collection copies visibility data only when the descriptor has a visibility response.
     * It also gets a fresh random storage id and marks that id loaded so getLocalStorageId keeps
     * it. _persisted stays false, so the first persist writes the row.
     */
    public FilteredCollectionData(CollectionDescriptor collectionDescriptor){
        _collectionId = FilteredCollection.generateId(collectionDescriptor);
        if(collectionDescriptor.contentVisibilityResponse != null){
            _visibilityHash = collectionDescriptor.contentVisibilityResponse.hash;
            _visibilityMap = collectionDescriptor.contentVisibilityResponse.contentVisibilityMap;
        }
        _localStorageId = UUID.randomUUID().toString();
        _haveLoadedLocalStorageId.set(true);
        _isSearch = PrimitiveUtils.safeAssign(collectionDescriptor.isSearch);
    }
    
    public String getCollectionId(){
        return _collectionId;
    }
    
    public String getVisibilityHash(){
        return _visibilityHash;        
    }
    
    public HashMap<String, Boolean> getVisibilityMap(){
        return _visibilityMap;        
    }
    
    public int getPinState() {
        return _pinState;
    }

    public long getLastAccessedTime() {
        return _lastAccessedTime;
    }

    /**
     * On the first call only, a missing temp root is put in the external cache dir, or the
     * internal cache dir when external returns null, and named by the storage id.
     */
    public File getTempRoot() {        
        _readLock.lock();
        try {
            synchronized (_haveLoadedTempRoot) {
                if (!_haveLoadedTempRoot.getAndSet(true)) {
                    if (_tempRoot == null) {
                        File cacheRoot = MainApplication.getAppContext().getExternalCacheDir();
                        if (cacheRoot == null) {
                            DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
                            cacheRoot = MainApplication.getAppContext().getCacheDir();
                        }
                        // getLocalStorageId takes the read lock again, which the reentrant lock
                        // allows for the same thread.
                        _tempRoot = new File(cacheRoot, getLocalStorageId());
                        _persisted.set(false);
                    }
                }
                return _tempRoot;
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Rows read back may lack a storage id. The first call fills one with a random UUID and marks
     * the record unsaved; later calls return the field as it stands.
     */
    public String getLocalStorageId(){
        _readLock.lock();
        try{
            synchronized(_haveLoadedLocalStorageId){
                if(!_haveLoadedLocalStorageId.getAndSet(true)){
                    if(_localStorageId == null){
                        _localStorageId = UUID.randomUUID().toString();
                        _persisted.set(false);
                    }                    
                }
                return _localStorageId;
            }
        }finally{
            _readLock.unlock();
        }
    }
    
    /**
     * On the first call only, a missing root is put under the external files dir, or the internal
     * files dir when external returns null, and named by the storage id.
     */
    public File getRoot() {
        _readLock.lock();
        try {
            synchronized (_haveLoadedRoot) {
                if (!_haveLoadedRoot.getAndSet(true)) {
                    if (_root == null) {
                        File parentFolder = MainApplication.getAppContext().getExternalFilesDir(null);
                        if (parentFolder == null) {
                            DpsLog.w(DpsLogCategory.DATABASE, "getExternalFilesDir returns null");
                            parentFolder = MainApplication.getAppContext().getFilesDir();
                        }
                        _root = new File(parentFolder, getLocalStorageId());
                        _persisted.set(false);                        
                    }
                }
                return _root;
            }
        } finally {
            _readLock.unlock();
        }        
    }

    public int getDownloadFlags() {
        return _downloadFlags;
    }

    /**
     * The setters write without a lock and only mark the record as needing a write; nothing is
     * stored until persist runs.
     */
    public void setPinState(int pinState) {        
        _pinState = pinState;
        _persisted.set(false);
    }

    public void setLastAccessedTime(long lastAccessedTime) {
        _lastAccessedTime = lastAccessedTime;
        _persisted.set(false);
    }

    public void setTempRoot(File tempRoot) {
        _tempRoot = tempRoot;        
        _persisted.set(false);
    }
    
    public void setLocalStorageId(String localStorageId){
        _localStorageId = localStorageId;
        _persisted.set(false);
    }

    public void setRoot(File root) {
        _root = root;
        _persisted.set(false);
    }

    public void setDownloadFlags(int downloadFlags) {
        _downloadFlags = downloadFlags;
        _persisted.set(false);
    }
    
    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        // Needs the injected _signalFactory, so injection must already have happened.
        _changedSignal = _signalFactory.createSignal();
        
        try {
            ((ModelObjectCache)getDao().getObjectCache()).silentPut(FilteredCollectionData.class, _collectionId, this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an FilteredCollectionData to the ModelObjectCache");
        }
        
        backgroundPersist();

    }

    @Override
    public void persist() throws SQLException {
        if(_isSearch){
            return;
        }
        _readLock.lock();
        try {
            // getAndSet claims the pending write, so concurrent callers do not both write the same
            // changes.
            if(!_persisted.getAndSet(true) && !_unpersisted.get()){                
                try {
                    synchronized (DATABASE_LOCK) {
                        final Dao<FilteredCollectionData, String> dao = getDao();
                        dao.createOrUpdate(this);                
                    }
                } catch (SQLException e) {
                    // Restores the dirty flag so that a later persist call tries the write again
                    // before the exception is rethrown.
                    _persisted.set(false);
                    throw e;
                }
                DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", this.getClass().getSimpleName(), _collectionId, hashCode());
            }
        } finally {
            _readLock.unlock();
        }
    }
    
    public void backgroundPersist() {
        // Runs persist on the injected executor. A SQLException is logged there and not passed to
        // the caller.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
                }
            }
        });
    }
}
