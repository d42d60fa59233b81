/*
 * A persisted ORMLite entity for one shared resource: its local storage folders, a
 * download-progress bitmask, the manifest href, a last-modified string and the last-accessed time.
 * A read/write lock guards the fields. Getters take the read lock, and setters take the write lock
 * and clear `_persisted` only when a value really changes. setLastAccessedTime, setManifestJson
 * and setDownloaded require a valid ModificationKey; the other setters do not check one. The
 * `_changedSignal` field initializer reads the static `_signalFactory`, so
 * SharedResource$$StaticInjection must have run before any instance is built. Download and parse
 * operations come from getOrCreate methods, which reuse the current state-changing operation when
 * its type matches.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.vo.EntityDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.ManifestJsonDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.SharedResourceDescriptor;
import com.albevio.dexter.android.walsworth.operation.FileListDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.download.SharedResourceDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.download.SharedResourceJsonDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.download.SharedResourceJsonParseOperation;
import com.albevio.dexter.android.walsworth.persistence.ModelObjectCache;
import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.albevio.dexter.android.walsworth.persistence.Persistent;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParserException;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * <p/>
 * This entity stores information about a shared resource: how much of it
 * is downloaded, where its files live on disk and a link to where the latest json.manifest is.
 * <p/>
 *
 */
@DatabaseTable
public class SharedResource extends Entity<SharedResource> implements Purgeable, Persistent{

    /**
     * Static and shared by every instance. SharedResource$$StaticInjection fills it; getDao uses
     * it to create the DAO.
     */
    @Inject static PersistenceManager _persistenceManager;
    @Inject static SignalFactory _signalFactory;
    /**
     * Stays null until the first getDao call, which creates the DAO; later calls reuse it.
     */
    static Dao<SharedResource, String> _dao = null;
    /**
     * One lock object for the whole class, handed to the base class through getDatabaseLock.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * SharedResource$$InjectAdapter.get() builds instances with this constructor. ORMLite also
     * needs a no-argument constructor to build rows it reads. It leaves the storage id, roots and
     * flags at their field defaults until they are loaded or set.
     */
    @SuppressWarnings("UnusedDeclaration")
    SharedResource() {
    }

	/**
	 * Each new resource gets a random UUID as its folder name, used both under the external files
	 * dir, or the internal files dir when external returns null (_root), and under the cache dir
	 * (_tempRoot).
	 */
	public SharedResource(SharedResourceDescriptor desc) {
        super(desc);
        _localStorageId = UUID.randomUUID().toString();

        File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
        if(externalFilesDir == null) {
            DpsLog.w(DpsLogCategory.DATABASE, "getExternalFilesDir returns null");
            externalFilesDir = MainApplication.getAppContext().getFilesDir();
        }
        // `_root` and `_tempRoot` share the same UUID folder name, so one resource's folders can
        // be found in both the files tree and the cache tree.
        _root = new File(externalFilesDir, _localStorageId);
        File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
        if(cacheDir == null) {
            DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
            cacheDir = MainApplication.getAppContext().getCacheDir();
        }
        _tempRoot = new File(cacheDir, _localStorageId);
		
		// The descriptor's selfHref becomes the manifest link, and its lastModified is copied
		// as-is.
		_manifestJsonHref = desc.selfHref;
		_lastModified = desc.lastModified;
	}

    @Override
    @SuppressWarnings("unchecked")
    public void postConstruct() {
        // The base class setup runs first, so getId() below sees the initialized entity.
        super.postConstruct();
        try {
            ModelObjectCache cache = (ModelObjectCache) getInternalDao().getObjectCache();
            // Registers this instance in the DAO's object cache under its id. An SQLException from
            // getting the DAO is only logged, and the object is left unregistered.
            cache.silentPut(SharedResource.class, getId(), this);
        }
        catch(SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an SharedResource to the ModelObjectCache");
        }
    }

    //
    // Entity Implementation Members
    //
	@Override
	public String getType() {
		return "SharedResource";
	}

    /**
     * Always returns null.
     */
    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        //Shared resources are not created from entity JSON
		return null;
    }

    //
    // Model Object Members
    //
    @DatabaseField(columnName = "lastAccessedTime")
    protected long _lastAccessedTime;

    /**
     * The write happens only with a valid key. `_persisted` is cleared only when the time really
     * differs, so setting the same time twice does not mark the row dirty.
     */
    @Override
    public void setLastAccessedTime(ModificationKey modificationKey, long time) {
        if(!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try {
            if(_lastAccessedTime != time)
            {
                _lastAccessedTime = time;
                _persisted.set(false);
            }
        }
        finally {
            _writeLock.unlock();
        }
    }

    @Override
    public long getLastAccessedTime() {
        _readLock.lock();
        try {
            return _lastAccessedTime;
        }
        finally {
            _readLock.unlock();
        }
    }

    @DatabaseField(columnName = "localStorageId")
    protected String _localStorageId;

    @Override
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            return _localStorageId;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * The masks are distinct powers of two so they can be OR-ed into `_downloadFlags`. NOTHING is
     * 0, the empty set. For example, DOWNLOAD_INITIATED plus JSON gives 1|2 = 3.
     */
    public enum DownloadPart {
        NOTHING(0),
        DOWNLOAD_INITIATED(1),
        JSON(2),
        JSON_RESOURCES(4),
        PURGE_IN_PROGRESS(8);
        DownloadPart(int mask) {
            this.mask = mask;
        }
        public final int mask;
    }

    /**
     * ORMLite stores the File as a serialized object, not as a path string.
     */
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
    protected File _tempRoot = null;

    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;

    /**
     * Starts at 0, meaning no part has been downloaded.
     */
    @DatabaseField(columnName = "downloadFlags")
    protected int _downloadFlags = DownloadPart.NOTHING.mask;

    @DatabaseField(columnName = "manifestJsonHref")
    protected String _manifestJsonHref;

    @DatabaseField(columnName = "lastModified")
    private String _lastModified;

    /**
     * Getters may run together under the read lock, while any setter excludes all readers and
     * other writers.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    /**
     * A separate monitor that only the getOrCreate operation methods use, so operation lookup does
     * not block field reads.
     */
    private final Object _stateChangingOperationLock = new Object();

    private ManifestJsonDescriptor _manifestJson = null;
    /**
     * Volatile so a path built lazily by one thread is seen by others. It is not persisted.
     */
    private volatile File _symbolicLinkTo = null;

    //
    // Observer Support
    //

    /**
     * Internal signal that dispatches property changes of this resource
     */
    private final SignalFactory.SignalImpl<List<PropertyChange<SharedResource>>> _changedSignal = _signalFactory.createSignal();

    //
    // Data Members
    //

	/**
	 * @param manifestJson The manifest.json data
	 */
	public void setManifestJson(ModificationKey modificationKey, Object change, ManifestJsonDescriptor manifestJson)
	{
        // The key is checked before any lock is taken, so a bad key throws without touching state.
        if(!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<SharedResource>> changes = new ArrayList<PropertyChange<SharedResource>>();
		_writeLock.lock();
		try {
			// Compares by reference, so an equal but distinct descriptor still counts as a change
			// and is dispatched.
			if(manifestJson != _manifestJson)
			{
                changes.add(new PropertyChange<SharedResource>(this, "manifestJson", _manifestJson, manifestJson, change));
				_manifestJson = manifestJson;
			}
		}
		finally {
			_writeLock.unlock();
		}
        // The change list is dispatched only after the write lock is released, so listeners run
        // without this object's lock held. It is not dispatched if nothing changed.
        if(!changes.isEmpty()) {
            _changedSignal.dispatch(changes);
        }
	}

	public ManifestJsonDescriptor getManifestJson() {
		_readLock.lock();
		try {
			return _manifestJson;
		}
		finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * A simple getter
	 * @return the selfHref
	 */
	public String getManifestJsonHref() {
		_readLock.lock();
		try {
			return _manifestJsonHref;
		}
		finally {
			_readLock.unlock();
		}
	}

    /**
     * This is the root folder for the resource files on disk.
     * @return The root directory
     */
    @Override
    public File getRoot() {
        _readLock.lock();
        try {
            return _root;
        }
        finally {
            _readLock.unlock();
        }
    }

	public File getTempRoot(){
		_readLock.lock();
		try {
			return _tempRoot;
		}
		finally {
			_readLock.unlock();
		}
	}

    public boolean isInstalled() {
        _readLock.lock();
        try {
            // True whenever bit 4 is set, whatever other bits are set. For example, flags 7 is
            // installed and flags 3 is not.
            return (_downloadFlags & DownloadPart.JSON_RESOURCES.mask) != 0;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Check if a specific entity parts are downloaded.
     * @param installParts The parts to check for.  They all must be downloaded for the method to return true
     * @return whether all the provided parts are downloaded
     */
    public boolean isDownloaded(DownloadPart... installParts) {
        _readLock.lock();
        try {
            // An empty argument list throws instead of returning true.
            if(installParts.length == 0) {
                throw new IllegalArgumentException("Must specify at least one part");
            }
            for(DownloadPart part : installParts) {
                switch(part) {
                    case NOTHING:
                        // NOTHING means no bits at all. With flags 3, isDownloaded(NOTHING) is
                        // false, while isDownloaded(DOWNLOAD_INITIATED, JSON) is true.
                        if(_downloadFlags != DownloadPart.NOTHING.mask) {
                            return false;
                        }
                        break;
                    case DOWNLOAD_INITIATED:
                    case JSON:
                    case JSON_RESOURCES:
                    case PURGE_IN_PROGRESS:
                        if((_downloadFlags & part.mask) == 0) {
                            return false;
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Unhandled download part: " + part);
                }
            }
            return true;
        }
        finally {
            _readLock.unlock();
        }
    }

    public void setDownloaded(ModificationKey modificationKey, DownloadPart... downloadParts) {
        if(!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        try {
            // The starting value is kept so that `_persisted` is cleared only when the parts
            // together change the flags.
            final int preUpdate = _downloadFlags;
            for(DownloadPart part : downloadParts) {
                switch(part) {
                    case NOTHING:
                    case DOWNLOAD_INITIATED:
                    case PURGE_IN_PROGRESS:
                        // These three parts replace the whole bitmask instead of adding to it. For
                        // example, flags 7 become 8 after PURGE_IN_PROGRESS.
                        _downloadFlags = part.mask;
                        break;
                    case JSON:
                    case JSON_RESOURCES:
                        // A JSON or JSON_RESOURCES part that arrives during a purge first resets
                        // the flags to 0. For example, flags 8 become 0, then 2 for JSON.
                        // Otherwise the bit is OR-ed in: 1 becomes 3, then 7.
                        if((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0) {
                            _downloadFlags = DownloadPart.NOTHING.mask;
                        }
                        _downloadFlags |= part.mask;
                        break;
                    default:
                        throw new IllegalArgumentException("Unhandled install part: " + part);
                }
            }
            if(preUpdate != _downloadFlags) {
                _persisted.set(false);
            }

        }
        finally {
            _writeLock.unlock();
        }
    }

	/**
	 * The File is built lazily from the local storage id under the external files dir, or the
	 * internal files dir when external returns null, the same location the constructor uses for
	 * _root. Concurrent first callers may each build it, but they produce the same path.
	 */
	public File getSymbolicLinkTo(){
		_readLock.lock();
		try {
			if (_symbolicLinkTo == null){
                // getLocalStorageId takes the read lock again. ReentrantReadWriteLock lets the
                // thread that already holds it do so.
                String sharedResourceFolderName = getLocalStorageId();
                File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
                if(externalFilesDir == null) {
                    DpsLog.w(DpsLogCategory.DATABASE, "getExternalFilesDir returns null");
                    externalFilesDir = MainApplication.getAppContext().getFilesDir();
                }
                _symbolicLinkTo = new File(externalFilesDir, sharedResourceFolderName);
            }
			return _symbolicLinkTo;
		}finally {
			_readLock.unlock();
		}
	}

	public String getLastModified(){
		_readLock.lock();
		try{
			return _lastModified;
		}finally {
			_readLock.unlock();
		}
	}

	public void setLastModified(String lastModified){
		_writeLock.lock();
		try{
            // A null argument throws NullPointerException at equals, while a null current value
            // simply counts as a change.
            if(!lastModified.equals(_lastModified)) {
			    _lastModified = lastModified;
                _persisted.set(false);
            }
		}finally {
			_writeLock.unlock();
		}
	}//setLastModified

	/**
	 * @param entityId The new entityId of the entity whose json we parsed whose SharedResource is us
	 */
	public void setEntityId(String entityId) {
		_writeLock.lock();
		try{
			// The entity id is written only once: after it holds a value, later calls are ignored
			// even with a different id.
			if(_entityId == null) {
				_entityId = entityId;
                _persisted.set(false);
            }
		}
		finally{
			_writeLock.unlock();
		}
	}
	
	public void setLatestVersionHref(String latestVersionHref){
        /*
        same logic as setLastModified
         */
		_writeLock.lock();
		try{
            // A null argument throws NullPointerException at equals.
            if(!latestVersionHref.equals(_latestVersionHref)) {
                _latestVersionHref = latestVersionHref;
                _persisted.set(false);
            }
		}
		finally{
			_writeLock.unlock();
		}
	}//setLatestVersionHref

    public SharedResourceJsonDownloadOperation getOrCreateSharedResourceJsonDownloadOperation(
            Collection collection, DynamicContent dynamicContent
    ) throws IOException {
        // All three getOrCreate methods check and create under the same monitor, so they never
        // interleave with one another for this resource.
        synchronized (_stateChangingOperationLock) {
            Operation currentOperation = getCurrentStateChangingOperation();
            // The current operation is reused only when it is this exact kind. A different kind of
            // running operation does not stop a new one from being created here.
            if(currentOperation instanceof SharedResourceJsonDownloadOperation) {
                return (SharedResourceJsonDownloadOperation) currentOperation;
            }
            return _operationFactory.createSharedResourceJsonDownloadOperation(collection, dynamicContent, this);
        }
    }

	public SharedResourceJsonParseOperation getOrCreateSharedResourceJsonParseOperation(){
        synchronized (_stateChangingOperationLock) {
            Operation currentOperation = getCurrentStateChangingOperation();
            if(currentOperation instanceof SharedResourceJsonParseOperation) {
                return (SharedResourceJsonParseOperation) currentOperation;
            }
            return _operationFactory.createSharedResourceJsonParseOperation(this);
        }
	}

	public SharedResourceDownloadOperation getOrCreateSharedResourceDownloadOperation(FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException{

        synchronized (_stateChangingOperationLock) {
            Operation currentOperation = getCurrentStateChangingOperation();
            if(currentOperation instanceof SharedResourceDownloadOperation) {
                return (SharedResourceDownloadOperation) currentOperation;
            }

            return _operationFactory.createSharedResourceDownloadOperation(this, progressListener);

        }
	}

    /**
     * Sends the base class's persistence calls to the shared, lazily created static DAO.
     */
    @Override
    protected Dao<SharedResource, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    /**
     * Factory method to get the dao
     * @return The dao object
     * @throws SQLException
     */
    public static Dao<SharedResource, String> getDao() throws SQLException {
        // Requires `_persistenceManager` to have been injected. The DAO is created on the first
        // call and cached in `_dao`.
        if(_dao == null) {
            _dao = _persistenceManager.createDao(SharedResource.class, "SharedResource");
        }
        return _dao;
    }

    @Override
    public String toString() {
        // Includes hashCode so that separate in-memory objects with the same id can be told apart
        // in logs.
        return "[SharedResource " + getId() + " -- " + hashCode() + "]";
    }
}
