/*
 * Persisted content entity whose database-mapped fields track download progress as a bit mask,
 * local and temporary storage folders, the content link, trust and access state, and advert
 * metadata; the manifest, manifest JSON and shared resources are held only in memory. Readers take
 * the inherited read lock and mutators take the write lock, and keyed mutators reject a key that
 * fails validateKey. A mutation that alters a mapped value clears the inherited persisted flag,
 * and change lists go out through the change signal after the lock is released. postConstruct must
 * run before setNamedAnchor or getNamedAnchorChangedSignal, because it creates the named-anchor
 * signal from the injected factory.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.enums.AccessState;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.DynamicContentSharedResource;
import com.albevio.dexter.android.walsworth.model.vo.DynamicContentDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.DynamicContentManifestDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.EntityDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.LinkDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.ManifestJsonDescriptor;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.download.ManifestJsonParseOperation;
import com.albevio.dexter.android.walsworth.signal.ChangeSignalMessage;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;
import com.albevio.dexter.android.walsworth.utils.PrimitiveUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

public class DynamicContent<T extends DynamicContent> extends ContentElement<T> implements Purgeable {

	/**
	 * Each part is a distinct power of two, so any set of parts fits in one int; NOTHING is 0,
	 * meaning no bit is set.
	 */
	public enum DownloadPart { 
		// none downloaded
		NOTHING(0),
		// download has started
		DOWNLOAD_INITIATED(1),
		// manifest.xml has been downloaded
		MANIFEST_XML(2),
		// article xml and overlays have been downloaded
		ARTICLE_AND_OVERLAYS_XML(4),
		// pre-download assets have been downloaded
		PRE_DOWNLOADED_ASSETS(8),
		// a purge is in progress
		PURGE_IN_PROGRESS(16),		
		// shared resource objects have been downloaded
		SHARED_RESOURCE_OBJECTS(32);
		
		private DownloadPart(int mask) {
			this.mask = mask;
		}
		
		/**
		 * Bit that setDownloaded sets or assigns in _downloadFlags and that isDownloaded tests.
		 */
		public final int mask;
	}	

	/**
	 * Filled by injection before postConstruct, which needs it to create the named-anchor signal.
	 */
	@Inject
	SignalFactory _signalFactory;
	
	@DatabaseField(columnName = "lastAccessedTime")
	protected long _lastAccessedTime;
	
	/*
	 * By default, the temp folder will be within the external cache directory
	 */
	@DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
	protected File _tempRoot = null;

	@DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
	protected File _root = null;

	@DatabaseField(columnName = "contentHref")
	protected String _contentHref = null;

	@DatabaseField(columnName = "manifestHref")
	protected String _manifestHref = null;

	/**
	 * Bitwise OR of DownloadPart masks; for example 7 means DOWNLOAD_INITIATED, MANIFEST_XML and
	 * ARTICLE_AND_OVERLAYS_XML (1 | 2 | 4).
	 */
	@DatabaseField(columnName = "downloadFlags")
	protected int _downloadFlags = DownloadPart.NOTHING.mask;

	@DatabaseField(columnName = "isTrustedContent")
	protected boolean _isTrustedContent = false;
	
	/**
	 * Filled only by setSharedResources, which replaces its contents with the entries of the given
	 * list.
	 */
	protected final List<DynamicContentSharedResource> _sharedResources = new ArrayList<DynamicContentSharedResource>();

	protected DynamicContentManifestDescriptor _manifest = null;

	private ManifestJsonDescriptor _manifestJson = null;
	
	/**
	 * Atomic, so setNamedAnchor and getAndResetNamedAnchor need no lock and each swap sees exactly
	 * one previous value.
	 */
	private final AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);
	
	private SignalFactory.SignalImpl<ChangeSignalMessage<String>> _namedAnchorChangedSignal;
	
	/**
	 * Ensures getRoot resolves a default folder at most once per instance; it also serves as that
	 * method's monitor.
	 */
	private final AtomicBoolean _haveLoadedRoot = new AtomicBoolean(false);
	
	private final AtomicBoolean _haveLoadedTempRoot = new AtomicBoolean(false);

	protected final AtomicBoolean _haveLoadedSharedResources = new AtomicBoolean(false);
	
	/**
	 * used to synchronize when determining whether or not an operation exists already
	 */
	private final Object _operationLock = new Object();
	
	/**
	 * Random per instance; getRoot and getTempRoot use it as the folder name when no root is
	 * stored.
	 */
	@DatabaseField(columnName="localStorageId")
	protected String _localStorageId;
	
	@DatabaseField(columnName="accessState")
	protected AccessState _accessState;
	
	@DatabaseField(columnName="adType")
	protected String _adType;
	
	@DatabaseField(columnName="adCategory")
	protected String _adCategory;


	//
	// ORMLite requires a no-operand constructor.
	//
	DynamicContent() {}
	
	public DynamicContent(DynamicContentDescriptor dynamicContentDescriptor) {
		super(dynamicContentDescriptor);
		
		_localStorageId = UUID.randomUUID().toString();
		
		// Sideloaded content is marked fully downloaded: ORing all seven masks gives 63, so
		// isDownloaded passes for every part except NOTHING.
		if(isSideloaded()) {
			// set it to downloaded
			for(DownloadPart dl:DownloadPart.values()) {
				_downloadFlags |= dl.mask;
			}
			
			_accessState = AccessState.FREE;
		}
		
		// set root
		_root = dynamicContentDescriptor.root;
				
		_adType = dynamicContentDescriptor.adType;
		_adCategory = dynamicContentDescriptor.adCategory;		
		// Sideloaded content is always trusted; otherwise the descriptor's value is used when
		// present.
		_isTrustedContent = isSideloaded() || PrimitiveUtils.safeAssign(dynamicContentDescriptor.isTrustedContent);
		
		// get the content link
		if(dynamicContentDescriptor.links!=null) {
			Map<String, LinkDescriptor> links = dynamicContentDescriptor.links;
			
			if(links.containsKey("contentUrl")) {
				_contentHref = links.get("contentUrl").href;
			}
		}
	}
	
	@Override
	public void postConstruct() {
		super.postConstruct();

		// Needs _signalFactory, so it can only run after injection.
		_namedAnchorChangedSignal = _signalFactory.<ChangeSignalMessage<String>> createSignal();
	}
	
	/**
	 * Returns true only if every listed part passes, and throws when none is given. With flags 7,
	 * isDownloaded(MANIFEST_XML) is true but isDownloaded(MANIFEST_XML, PRE_DOWNLOADED_ASSETS) is
	 * false because 7 & 8 is 0.
	 */
	public boolean isDownloaded(DownloadPart... parts) {
		this._readLock.lock();

		try {
			if(parts.length==0)
				throw new IllegalArgumentException("Must specify at least one part");
				
			for(DownloadPart part:parts) {
				switch(part) {
					// NOTHING passes only when no bit is set; with any bit set it returns false.
					case NOTHING:
						if(_downloadFlags!=DownloadPart.NOTHING.mask)
							return false;
		
						break;
		
					case DOWNLOAD_INITIATED:
					case MANIFEST_XML:
					case SHARED_RESOURCE_OBJECTS:
					case ARTICLE_AND_OVERLAYS_XML:
					case PRE_DOWNLOADED_ASSETS:
					case PURGE_IN_PROGRESS:
						if((_downloadFlags & part.mask)==0)
							return false;
		
						break;
		
					default:
						throw new IllegalArgumentException("Unhandled download part: "+ part);
				}
			}
			
			return true;
		}
		finally {
			_readLock.unlock();
		}
		
	}

	/**
	 * NOTE: keep in mind that if multiple setDownloaded* calls are made one right after another, but they were not in order, in a weird interleaving, we can get the
	 * wrong result and DownloadPart.NOTHING could be interjected. Rather, we should only be calling setDownloaded with multiple values in order and not split into
	 * multiple calls.
	 * 
	 * @param key
	 * @param caller
	 * @param parts
	 */
	public void setDownloaded(ModificationKey key, Object caller, DownloadPart... parts) {
		if(!validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		this._writeLock.lock();

		try {
			int preUpdate = _downloadFlags;
			
			// Parts are applied in argument order, so the result can depend on that order.
			for(DownloadPart part:parts) {
				
				switch(part) {
					// These three replace the whole value rather than adding a bit: from 7,
					// setDownloaded(PURGE_IN_PROGRESS) gives 16.
					case NOTHING:
					case DOWNLOAD_INITIATED:
					case PURGE_IN_PROGRESS:
						_downloadFlags = part.mask;
						break;
	
					case MANIFEST_XML:
					case SHARED_RESOURCE_OBJECTS:
					case ARTICLE_AND_OVERLAYS_XML:
					case PRE_DOWNLOADED_ASSETS:
						// If a purge is marked, the first progress part clears the mask before its
						// own bit is added: from 16, MANIFEST_XML gives 2, not 18.
						if((_downloadFlags&DownloadPart.PURGE_IN_PROGRESS.mask)>0) {
							_downloadFlags = DownloadPart.NOTHING.mask;
						}
						
						_downloadFlags |= part.mask;
						break;
						
					default:
						throw new IllegalArgumentException("Unhandled install part: "+ part);
				}
			}
			
			// The persisted flag is cleared only on a real change, so repeating the same parts
			// does not force a save.
			if(preUpdate!=_downloadFlags) {
				// clear persisted
				_persisted.set(false);
			}
		}
		finally {
			_writeLock.unlock();
		}
	}
	
	public boolean isInstalled() {
		this._readLock.lock();
		
		try {
			// Only the pre-downloaded assets bit (8) counts, whatever other bits are set.
			return ((_downloadFlags & DownloadPart.PRE_DOWNLOADED_ASSETS.mask)>0);
		}
		finally {
			_readLock.unlock();
		}		
	}
	
	public File getTempRoot() {
		this._readLock.lock();
		
		try {
			// The monitor makes the check-and-create step atomic among concurrent readers, who
			// share the read lock. Only the first call fills a missing path; a path already loaded
			// from the database is kept.
			synchronized (_haveLoadedTempRoot) {
				if(!_haveLoadedTempRoot.getAndSet(true)) {
					if(_tempRoot==null) {
						File tempRoot = MainApplication.getAppContext().getExternalCacheDir();
						
						// When external storage gives no cache folder, the internal cache folder
						// is used instead.
						if(tempRoot==null) {
							DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
							
							tempRoot = MainApplication.getAppContext().getCacheDir();
						}						
						
						// The folder is named by the local storage id, so each item gets its own
						// subfolder.
						_tempRoot = new File(tempRoot, getLocalStorageId());
						
						// The derived path is a mapped column, so clearing the persisted flag lets
						// it be saved.
						_persisted.set(false);
					}
				}
				
				return _tempRoot;
			}
		}
		finally {
			_readLock.unlock();
		}
	}

	@Override
	public File getRoot() {
		this._readLock.lock();
		
		try {
			synchronized (_haveLoadedRoot) {
				// Works like getTempRoot but over the external files folder, falling back to
				// internal files.
				if(!_haveLoadedRoot.getAndSet(true)) {
					if(_root==null) {
						File root = MainApplication.getAppContext().getExternalFilesDir(null);
						
						if(root==null) {
							DpsLog.w(DpsLogCategory.DATABASE, "getExternalFilesDir returns null");
							
							// Falls back to internal files when external storage gives no files
							// folder.
							root = MainApplication.getAppContext().getFilesDir();
						}
						
						_root = new File(root,getLocalStorageId());
						
						_persisted.set(false);
					}
				}
				
				return _root;
			}
		}
		finally {
			_readLock.unlock();
		}
	}

	public String getContentHref() {
		this._readLock.lock();
		
		try {
			return this._contentHref;
		}
		finally {
			_readLock.unlock();
		}
	}
	
	public String getManifestHref() {
		this._readLock.lock();
		
		try {
			return this._manifestHref;
		}
		finally {
			_readLock.unlock();
		}
	}
	
	@Override
	public String getLocalStorageId() {
		this._readLock.lock();
		
		try {
			return this._localStorageId;
		}
		finally {
			_readLock.unlock();
		}
	}
	
	public String getAdType() {
		this._readLock.lock();
		
		try {
			return this._adType;
		}
		finally {
			_readLock.unlock();
		}
	}
	
	public String getAdCategory() {
		this._readLock.lock();
		
		try {
			return this._adCategory;
		}
		finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * Applies the base update with its signal suppressed, then the content link and trust flag,
	 * then subclass-computed changes, and dispatches one combined list after unlocking unless
	 * suppressChangeSignal is set. Throws if desc is not a DynamicContentDescriptor.
	 */
	@Override
	public List<PropertyChange<T>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
		if(!(desc instanceof DynamicContentDescriptor)) {
			throw new IllegalArgumentException("You must provide a DynamicContentDescriptor to update a DynamicContent");
		}
		
		DynamicContentDescriptor dynamicContentDescriptor = (DynamicContentDescriptor)desc;

		List<PropertyChange<T>> changeList = null;

		_writeLock.lock();

		try {			
			// Passing true keeps the base class from dispatching its part separately, so listeners
			// see a single change list.
			changeList = super.updateWith(key, caller, desc, true);

			// Captured before this class changes its own fields, so getCalculatedChanges can
			// compare those values with the state after the update.
			Queue<Object> calculatedPropertyValues = getCalculatedPropertyValues();
			
			if(dynamicContentDescriptor.links!=null) {
				Map<String, LinkDescriptor> links = dynamicContentDescriptor.links;
				
				if(links.containsKey("contentUrl")) {
					String href = dynamicContentDescriptor.links.get("contentUrl").href;
					
					// A change is recorded only when the new href differs from the stored one.
					if(!href.equals(_contentHref)) {
						changeList.add(new PropertyChange(this, "contentHref", this._contentHref, href, caller));
						_contentHref = href;
					} 
				}
			}
			
			// A null isTrustedContent in the descriptor leaves the trust flag as it is.
			if(dynamicContentDescriptor.isTrustedContent!=null && _isTrustedContent!=dynamicContentDescriptor.isTrustedContent) {
				changeList.add(new PropertyChange(this, "isTrustedContent", this._isTrustedContent, dynamicContentDescriptor.isTrustedContent, caller));
				_isTrustedContent = PrimitiveUtils.safeAssign(dynamicContentDescriptor.isTrustedContent);
			}

			changeList.addAll(getCalculatedChanges(calculatedPropertyValues, caller));
			
			if(!changeList.isEmpty()) {
				_persisted.set(false);
			}
		}
		finally {
			_writeLock.unlock();
			
			// Dispatch happens after the write lock is released, so listeners do not run while it
			// is held.
			if(changeList!=null && !changeList.isEmpty() && !suppressChangeSignal) {
				_changedSignal.dispatch(changeList);
			}
		}
		
		return changeList;
	}
	
	/**
	 * To be overridden by subclasses in order to better push calculated changes
	 */
	protected Queue<Object> getCalculatedPropertyValues() {
		return new LinkedList<Object>();
	}
	
	/**
	 * Default reports no calculated changes; subclasses pair it with getCalculatedPropertyValues.
	 */
	protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues, Object caller) {
		return new ArrayList<PropertyChange<T>>();
	}

	public void setManifest(ModificationKey key, Object caller, DynamicContentManifestDescriptor manifest) {
		if(!validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();
		
		_writeLock.lock();

		try {
			// Compares by reference, so an equal but distinct descriptor still counts as a change.
			// The manifest is not a mapped column, so the persisted flag is left unchanged.
			if(manifest!=_manifest) {
				changeList.add(new PropertyChange(this, "manifest", this._manifest, manifest, caller));
				this._manifest = manifest;
			}
		}
		finally {
			_writeLock.unlock();
		}
		
		if(!changeList.isEmpty()) {
			this._changedSignal.dispatch(changeList);
		}
	}
	
	public DynamicContentManifestDescriptor getManifest() {
		this._readLock.lock();

		try {
			return this._manifest;
		}
		finally {
			_readLock.unlock();
		}
	}

	public boolean isParsed() {
		this._readLock.lock();

		try {
			return this._manifest!=null;
		}
		finally {
			_readLock.unlock();
		}
	}

	/**
	 * Needs no modification key and sends no change signal, unlike setManifest.
	 */
	public void setManifestJson(ManifestJsonDescriptor manifestJson) {
		_writeLock.lock();

		try {
			_manifestJson = manifestJson;
		}
		finally {
			_writeLock.unlock();
		}
	}

	public ManifestJsonDescriptor getManifestJson() {
		this._readLock.lock();

		try {
			return this._manifestJson;
		}
		finally {
			_readLock.unlock();
		}
	}
	
	public void setSharedResources(ModificationKey key, List<DynamicContentSharedResource> sharedResources) {
		if(!validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		
		_writeLock.lock();
		
		try {
			// The given list's entries are copied into the field's own list, so later changes to
			// the argument's list do not affect this item.
			this._sharedResources.clear();
			this._sharedResources.addAll(sharedResources);
		
			_haveLoadedSharedResources.set(true);
		}
		finally {
			_writeLock.unlock();
		}
	}

	public List<DynamicContentSharedResource> getSharedResources() {
		// The base class gives no shared resources; every subclass must override this.
		throw new IllegalStateException("Method must be overridden by subclass.");
	}

	public boolean isTrusted() {
		this._readLock.lock();
		
		try {
			return _isTrustedContent;
		}
		finally {
			_readLock.unlock();
		}
	}
	
	public Signal<ChangeSignalMessage<String>> getNamedAnchorChangedSignal() {
		return _namedAnchorChangedSignal;
	}
	
	public AccessState getAccessState() {
		this._readLock.lock();
		
		try {
			return _accessState;
		}
		finally {
			_readLock.unlock();
		}
	}

	public void setNamedAnchor(String namedAnchor) {
		// Dispatches the old and new values on every call, even when they are equal.
		String oldNamedAnchor = _namedAnchor.getAndSet(namedAnchor);
		
		_namedAnchorChangedSignal.dispatch(new ChangeSignalMessage<String>(oldNamedAnchor, namedAnchor, this));
	}
	
	public String getAndResetNamedAnchor() {
		// returns the namedAnchor if it was set and resets it to null
		return _namedAnchor.getAndSet(null);
	}
	
	public ManifestJsonParseOperation getOrCreateManifestJsonParseOperation(CollectionElement collectionElement) {
		// The lock makes the search and creation one step, so two callers cannot both find nothing
		// and each create an operation here.
		synchronized (_operationLock) {
			ManifestJsonParseOperation operation = null;
			
			/*
			 * Determine if there is an operation out there already for parsing this
			 * item.
			 */
			for (Operation<?> currentOperation : getCurrentOperations()
					.values()) {
				// The first manifest JSON parse operation found among the current operations is
				// reused.
				if (currentOperation instanceof ManifestJsonParseOperation) {
					operation = (ManifestJsonParseOperation) currentOperation;
					break;
				}
			}
	
			if (operation == null) {
				operation = _operationFactory.createManifestJsonParseOperation(collectionElement, this);
			}
	
			return operation;
		}
	}

	@Override
	public void setLastAccessedTime(ModificationKey key, long lastAccessedTime) {
		if (!validateKey(key)) {
			throw new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item");
		}

		_writeLock.lock();

		try {
			// Only a changed time marks the item unpersisted.
			if(_lastAccessedTime!=lastAccessedTime) {
				_lastAccessedTime = lastAccessedTime;
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
	}

	@Override
	public long getLastAccessedTime() {
		_readLock.lock();

		try {
			return _lastAccessedTime;
		} finally {
			_readLock.unlock();
		}
	}
}
