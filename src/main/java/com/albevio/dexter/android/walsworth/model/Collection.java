/*
 * Models a collection of content elements that is stored with ORMLite and built or updated from
 * CollectionDescriptor values. After injection, postConstruct registers the instance in the object
 * cache, creates its chunk list and builds its layout and first paged chunk from the stashed
 * descriptor parts. A CardMatrix of cards is laid out from the leading chunk's elements. Layout
 * signals reset that matrix, and chunk signals feed new elements into it or move the listener to a
 * new leading chunk. updateWith merges newer descriptors into PropertyChange lists. Refresh and
 * load requests reuse a running operation of the same kind, and FilteredCollections are cached per
 * visibility hash.
 */
package com.albevio.dexter.android.walsworth.model;

import android.content.Context;

import com.albevio.dexter.android.walsworth.browseview.LayoutAlgorithm;
import com.albevio.dexter.android.walsworth.collectionview.controller.LoadAtTarget;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.Entitlement;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.LayoutCardTemplate;
import com.albevio.dexter.android.walsworth.model.vo.CollectionDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.ElementsDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.EntityDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.LayoutDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.LinkDescriptor;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.collection.CollectionLoadElementsOperation;
import com.albevio.dexter.android.walsworth.operation.collection.CollectionLoadMoreElementsOperation;
import com.albevio.dexter.android.walsworth.operation.refresh.CollectionRefreshOperation;
import com.albevio.dexter.android.walsworth.operation.refresh.EntityRefreshOperation;
import com.albevio.dexter.android.walsworth.persistence.ModelObjectCache;
import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParserException;
import com.albevio.dexter.android.walsworth.utils.FileUtils;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;
import com.albevio.dexter.android.walsworth.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@SuppressWarnings("UnusedDeclaration")
@DatabaseTable
public class Collection extends ContentElement<Collection> {

	/**
	 * Maps a filtered collection id to its base Collection id by keeping the second
	 * '::::'-separated part: for "X::::abc::::h" the parts are X, abc and h, and the result is
	 * "Collection::::abc". A null id returns null, and an id without the separator has no second
	 * part, so the array access throws.
	 */
	public static String getCollectionIdFromFilteredCollectionId(final String filteredCollectionId) {
		if (filteredCollectionId == null) {
			return null;
		}

		final String[] hrefParts = filteredCollectionId.split("::::");
		final String selfHref = hrefParts[1];

		return "Collection::::" + selfHref;
	}

	// -------------------------------------------------------------------------
	//
	// constants
	//
	// -------------------------------------------------------------------------

	public enum OpenTo {
		/**
		 * Each constant carries the string used in descriptors; parse maps a string to a constant
		 * and toString maps it back.
		 */
		CONTENT_VIEW("contentView"),
		BROWSE_PAGE("browsePage");

		public final String parseValue;

		private OpenTo(String parseValue) {
			this.parseValue = parseValue;
		}

		/**
		 * Matches the exact, case-sensitive string; any unknown value, including null, logs a
		 * warning and falls back to BROWSE_PAGE, so parse never returns null.
		 */
		public static OpenTo parse(String parseValue) {
			for (OpenTo openTo : OpenTo.values()) {
				if (openTo.parseValue.equals(parseValue)) {
					return openTo;
				}
			}
			DpsLog.w(
					DpsLogCategory.PARSING,
					"Found invalid OpenTo value on Collection: %s",
					parseValue);
			return BROWSE_PAGE;
		}

		/**
		 * Returns the descriptor string, so parse(value.toString()) gives back the same constant.
		 */
		public String toString() {
			return parseValue;
		}
	}

	/**
	 * Uses the same string-backed scheme as OpenTo.
	 */
	public enum ReadingPosition {
		RESET("reset"),
		RETAIN("retain");

		public final String parseValue;

		private ReadingPosition(String parseValue) {
			this.parseValue = parseValue;
		}

		/**
		 * An unknown or null value is logged only at debug level and falls back to RETAIN, so
		 * parse never returns null.
		 */
		public static ReadingPosition parse(String parseValue) {
			for (ReadingPosition readingPosition : ReadingPosition.values()) {
				if (readingPosition.parseValue.equals(parseValue)) {
					return readingPosition;
				}
			}
			DpsLog.d(
					DpsLogCategory.PARSING,
					"Found invalid ReadingPosition value on Collection: %s",
					parseValue);
			return RETAIN;
		}

		public String toString() {
			return parseValue;
		}
	}

	// -------------------------------------------------------------------------
	//
	// injected properties
	//
	// -------------------------------------------------------------------------

	@Inject EntityDeliveryServiceParser _entityParser;
	/**
	 * Set by the inject adapter after construction, so they are still null inside both
	 * constructors; work that needs them waits for postConstruct.
	 */
	@Inject EntityFactory _entityFactory;
	@Inject FileUtils _fileUtils;
	@Inject DeviceUtils _deviceUtils;
	@Inject SignalFactory _signalFactory;
	@Inject EntitlementService _entitlementService;

	// -------------------------------------------------------------------------
	//
	// static properties
	//
	// -------------------------------------------------------------------------

	@Inject
	static PersistenceManager _persistenceManager;
	/**
	 * Created lazily by getDao and then shared by every Collection; getDatabaseLock hands
	 * DATABASE_LOCK to the superclass.
	 */
	static Dao<Collection, String> _dao = null;
	public static final Object DATABASE_LOCK = new Object();

	// -------------------------------------------------------------------------
	//
	// properties
	//
	// -------------------------------------------------------------------------

	//
	// Fields that are set by CollectionDescriptor
	//

	private CollectionChunks _chunks;

	/**
	 * Foreign column that stores the Layout's id; for a Collection read from the database,
	 * getLayout later replaces this stub with the full row.
	 */
	@DatabaseField(columnName = "layoutId", foreign = true) private Layout _layout;
	// Threading - protected by _writeLock:
	@DatabaseField(columnName = "allowDownload") private Boolean _allowDownload = null;
	@DatabaseField(columnName = "horizontalNavigation") private Boolean _isHorizontalNavigationEnabled = null;
	/**
	 * Cached card layout, stored as a serialized object. It is set to null when the layout's
	 * cellsPerRow changes, when the layout is invalidated and when the layout is replaced, and
	 * initializeMatrix rebuilds it.
	 */
	@DatabaseField(columnName = "cardMatrix", dataType = DataType.SERIALIZABLE) private CardMatrix _matrix = null;
	@DatabaseField(columnName = "readingPosition") private ReadingPosition _readingPosition = null;
	@DatabaseField(columnName = "findElementHref") private String _findElementHref = null;
	@DatabaseField(columnName = "backgroundHref", dataType = DataType.SERIALIZABLE) private DynamicSizedImageHref _backgroundHref = null;
	/**
	 * Only incrementViewCount changes it, under the write lock.
	 */
	@DatabaseField(columnName = "openCount") private int _openCount = 0;
	/**
	 * Taken as given from the descriptor's restrictedCollectionMap and returned unchanged by
	 * getRestrictedContentMetadataMap.
	 */
	@DatabaseField(columnName = "restrictedContentMetadataMap", dataType = DataType.SERIALIZABLE)
	protected HashMap<String,String> _restrictedContentMetadataMap = null;
	/**
	 * A null value reads as false in isIssue.
	 */
	@DatabaseField(columnName = "isIssue") protected Boolean _isIssue = null;

	//
	// End of threading requirements for CollectionDescriptor fields.

	private Map<String,FilteredCollection> _filteredCollection = new HashMap<String,FilteredCollection>();
	/**
	 * False for a Collection read from the database, so the first getLayout call reloads _layout
	 * from the Layout table. The descriptor constructor and replaceLayout set it to true because
	 * the layout they hold is complete.
	 */
	private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);

	/**
	 * Guards the building of _matrix and the move of the elements-added handler between chunks;
	 * the matrix object itself is locked separately while cards are added.
	 */
	private Object _matrixLock = new Object();
	/**
	 * Attached to the leading chunk's elements-added signal and kept so it can later be moved or
	 * removed.
	 */
	private Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = null;
	/**
	 * Attached to the chunk list's merged signal so the elements-added handler can follow a new
	 * leading chunk.
	 */
	private Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = null;

	//
	// Non-persistent properties
	//

	// These temporarily held values are used for initial data load to construct
	// chunks during a call to postConstruct(). They should not be used
	// otherwise.
	private LinkDescriptor _layoutLink = null;
	/**
	 * These descriptor parts are only set by the descriptor constructor, so postConstruct builds a
	 * layout and first chunk only for instances made from a descriptor.
	 */
	private ElementsDescriptor _elementsDescriptor = null;
	private LayoutDescriptor _layoutDescriptor = null;

	/**
	 * A search collection chooses a search refresh operation, shows articles hidden from the
	 * browse page, and is never persisted.
	 */
	private boolean _isSearch = false;
	private String _searchKeyword = null;

	// -------------------------------------------------------------------------
	//
	// Database
	//
	// -------------------------------------------------------------------------

	public static Dao<Collection, String> getDao() throws SQLException {
		// Needs the static _persistenceManager to have been injected before the first call.
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Collection.class, "Collection");
		}
		return _dao;
	}

	// -------------------------------------------------------------------------
	//
	// Lifecycle methods
	//
	// -------------------------------------------------------------------------

	public Collection() {
		super();

		// Drops the matrix only when a change names cellsPerRow, because the matrix is sized by
		// that value; other layout property changes keep it.
		_layoutChangeHandler = new Signal.Handler<List<PropertyChange<Layout>>>() {
			@Override
			public void onDispatch(List<PropertyChange<Layout>> changes) {
				for (PropertyChange<Layout> change : changes) {
					if ("cellsPerRow".equals(change.getPropertyName())) {
						_matrix = null;
					}
				}
			}
		};

		// Any invalidate signal from the layout discards the matrix without checking what changed.
		_layoutInvalidateHandler = new Signal.Handler<Void>() {
			@Override
			public void onDispatch(Void aVoid) {
				_matrix = null;
			}
		};
	}

	/**
	 * Copies the descriptor values that need no injected services. The layout and elements are
	 * only stashed here and are turned into objects in postConstruct, once injection has happened.
	 */
	public Collection(CollectionDescriptor descriptor) {
		super(descriptor);

		_layoutChangeHandler = new Signal.Handler<List<PropertyChange<Layout>>>() {
			@Override
			public void onDispatch(List<PropertyChange<Layout>> changes) {
				for (PropertyChange<Layout> change : changes) {
					if ("cellsPerRow".equals(change.getPropertyName())) {
						_matrix = null;
					}
				}
			}
		};

		_layoutInvalidateHandler = new Signal.Handler<Void>() {
			@Override
			public void onDispatch(Void aVoid) {
				_matrix = null;
			}
		};

		_isSearch = PrimitiveUtils.safeAssign(descriptor.isSearch);
		_searchKeyword = descriptor.searchKeyword;

		_allowDownload = descriptor.allowDownload;
		_openTo = OpenTo.parse(descriptor.openTo);
		_readingPosition = ReadingPosition.parse(descriptor.readingPosition);
		// Horizontal navigation defaults to enabled: null or true gives true, and only an explicit
		// false disables it.
		_isHorizontalNavigationEnabled = descriptor.horizontalNavigation == null
				|| descriptor.horizontalNavigation == true;
		// The layout taken from a descriptor counts as complete, so getLayout does not reload it
		// from the database.
		_hasLoadedLayout.set(true);

		_layoutDescriptor = descriptor.layout;

		if (descriptor.elements != null) {
			_elementsDescriptor = descriptor.elements;
		}
		if (descriptor.links != null) {
			final Map<String,LinkDescriptor> links = descriptor.links;
			if (links.containsKey("findElement")) {
				_findElementHref = links.get("findElement").href;
			}
			if (links.containsKey("background")) {
				_backgroundHref = new DynamicSizedImageHref(links.get("background"));
			}
			if (links.containsKey("layout")) {
				_layoutLink = links.get("layout");
			}
			// The browsePage link only fills _latestVersionHref while it is still null.
			if (_latestVersionHref == null && descriptor.links.containsKey("browsePage")) {
				_latestVersionHref = descriptor.links.get("browsePage").href;
			}
		}
		_restrictedContentMetadataMap = descriptor.restrictedCollectionMap;
	}

	/**
	 * Runs after injection, and the order matters. The instance is cached first, then the chunk
	 * list is created before the layout and the first paged chunk, and the signal handlers are
	 * attached last, once a leading chunk can exist.
	 */
	@Override
	public void postConstruct() {
		super.postConstruct();

		// Register this instance in the ModelObjectCache.
		try {
			// If the DAO cannot be reached, the failure is only logged and the instance is left
			// out of the cache.
			ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();
			cache.silentPut(Collection.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(
					DpsLogCategory.DATABASE,
					e,
					"Failed to add a Collection to the ModelObjectCache");
		}

		_chunks = _entityFactory.createCollectionChunks(this);

		// Layout
		if (_layout == null) {
			// A non-shell embedded layout descriptor wins over the layout link; a shell descriptor
			// with no link leaves _layout null.
			if (_layoutDescriptor != null && _layoutDescriptor.isShell == false) {
				replaceLayout(_entityFactory.getOrCreateLayout(_layoutDescriptor));
			}
			else if (_layoutLink != null) {
				LayoutDescriptor layoutDescriptor = _entityParser.linkToLayoutDescriptor(_layoutLink);
				replaceLayout(_entityFactory.getOrCreateLayout(layoutDescriptor));
			}
		}
		// Only a descriptor that listed elements seeds the first paged chunk.
		if (_elementsDescriptor != null && _elementsDescriptor.elements != null) {
			_chunks.createPagedChunk(_elementsDescriptor);
		}

		createElementAddedSignal();
	}

	/**
	 * Calling it again does no harm: each handler is created and attached once, guarded by its
	 * null check, and shells get neither. With no leading chunk yet, the elements-added handler is
	 * skipped and later calls, such as the one from initializeMatrix, try again. getChunks creates
	 * the chunk list on demand.
	 */
	protected void createElementAddedSignal() {
		if (!isShell()) {
			if (_elementsAddedHandler == null && getLeadingChunk() != null) {
				_elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
					@Override
					public void onDispatch(ChunkElementsAddedData data) {
						loadCardsIntoMatrix(data);
					}
				};
				getLeadingChunk().getElementsAddedSignal().add(_elementsAddedHandler);
			}

			if (_chunkMergedHandler == null && getChunks() != null) {
				_chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
					@Override
					public void onDispatch(PropertyChange<IChunkList> iChunkListPropertyChange) {
						updateElementsAddedSignalToNewChunk(iChunkListPropertyChange);
					}
				};
				getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
			}
		}
	}

	public String getType() {
		return "Collection";
	}

	/**
	 * Merges a newer CollectionDescriptor under the write lock. For each field the descriptor
	 * supplies whose value differs, it appends one PropertyChange to the list from the superclass
	 * and then assigns the new value. Fields that are null in the descriptor are left untouched.
	 * That same list is returned and, unless suppressed, dispatched on _changedSignal.
	 */
	public List<PropertyChange<Collection>> updateWith(final ModificationKey key, final Object caller,
			final EntityDescriptor descriptor, final boolean suppressChangeSignal) {
		// Any other descriptor type is rejected before the lock is taken.
		if (!(descriptor instanceof CollectionDescriptor)) {
			throw new IllegalArgumentException("You must provide an CollectionDescriptor to update a Collection");
		}

		final CollectionDescriptor collectionDescriptor = (CollectionDescriptor) descriptor;

		List<PropertyChange<Collection>> parentChanges = null;
		_writeLock.lock();
		try {
			parentChanges = super.updateWith(key, caller, descriptor, suppressChangeSignal);

			// changes is the same list object as parentChanges, so every entry added below is part
			// of the returned list.
			final List<PropertyChange<Collection>> changes = parentChanges;

			if (collectionDescriptor.openTo != null) {
				OpenTo newValue = OpenTo.parse(collectionDescriptor.openTo);
				if (null != newValue && !newValue.equals(_openTo)) {
					changes.add(new PropertyChange<Collection>(
							this,
							"openTo",
							_openTo,
							newValue,
							caller));
					_openTo = newValue;
				}
			}

			if (collectionDescriptor.allowDownload != null) {
				if (_allowDownload != collectionDescriptor.allowDownload) {
					changes.add(new PropertyChange<Collection>(
							this,
							"allowDownload",
							_allowDownload,
							collectionDescriptor.allowDownload,
							caller));
					_allowDownload = collectionDescriptor.allowDownload;
				}
			}

			if (collectionDescriptor.horizontalNavigation != null) {
				boolean newIsHorizontalNavEnabled = collectionDescriptor.horizontalNavigation.booleanValue();
				if (newIsHorizontalNavEnabled != _isHorizontalNavigationEnabled.booleanValue()) {
					changes.add(new PropertyChange<Collection>(
							this,
							"horizontalNavigation",
							_isHorizontalNavigationEnabled,
							newIsHorizontalNavEnabled,
							caller));
					_isHorizontalNavigationEnabled = newIsHorizontalNavEnabled;
				}

			}

			if (collectionDescriptor.readingPosition != null) {
				ReadingPosition newValue = ReadingPosition.parse(collectionDescriptor.readingPosition);
				if (null != newValue && !newValue.equals(_readingPosition)) {
					changes.add(new PropertyChange<Collection>(
							this,
							"readingPosition",
							_readingPosition,
							newValue,
							caller));
					_readingPosition = newValue;
				}

			}

			// The embedded layout is compared with equals; when it differs, a change is recorded
			// and replaceLayout drops the matrix.
			if (collectionDescriptor.layout != null) {
				Layout newLayout = _entityFactory.getOrCreateLayout(collectionDescriptor.layout);
				if (newLayout != null && !newLayout.equals(_layout)) {
					changes.add(new PropertyChange<Collection>(
							this,
							"layoutId",
							_layout,
							newLayout,
							caller));
					replaceLayout(newLayout);
				}
			}

			// New elements always add a paged chunk, and no PropertyChange is recorded for them.
			if (collectionDescriptor.elements != null) {
				_chunks.createPagedChunk(collectionDescriptor.elements);
			}

			if (collectionDescriptor.links != null) {
				final Map<String,LinkDescriptor> links = collectionDescriptor.links;
				if (links.containsKey("findElement")) {
					String newValue = links.get("findElement").href;
					if (!newValue.equals(_findElementHref)) {
						changes.add(new PropertyChange<Collection>(
								this,
								"findElementHref",
								_findElementHref,
								newValue,
								caller));
						_findElementHref = newValue;
					}
				}
				if (links.containsKey("background")) {
					DynamicSizedImageHref newValue = new DynamicSizedImageHref(links.get("background"));
					// The background href is compared with equals, so a rebuilt but equal href
					// records no change.
					if (!newValue.equals(_backgroundHref)) {
						changes.add(new PropertyChange<Collection>(
								this,
								"backgroundHref",
								_backgroundHref,
								newValue,
								caller));
						_backgroundHref = newValue;
					}
				}
			}

			// The layout may be nested in the descriptor or may be expressed
			// as a Link instead.
			LayoutDescriptor details = null;
			// The embedded layout takes precedence over a layout link; this pass compares the
			// resolved Layout by reference rather than with equals.
			if (null != collectionDescriptor.layout) {
				details = collectionDescriptor.layout;
			} else if (null != collectionDescriptor.links
					&& collectionDescriptor.links.containsKey("layout")) {
				details = _entityParser.linkToLayoutDescriptor(collectionDescriptor.links.get("layout"));
			}
			if (null != details) {
				Layout newLayout = _entityFactory.getOrCreateLayout(details);

				if (newLayout != _layout) {
					changes.add(new PropertyChange<Collection>(
							this,
							"layoutId",
							_layout,
							newLayout,
							caller));
					replaceLayout(newLayout);
				}
			}

			// Any recorded change, from the superclass or from this method, marks the object
			// unpersisted and rebuilds the matrix if a layout change cleared it.
			if (!changes.isEmpty()) {
				_persisted.set(false);
				if (_matrix == null) {
					initializeMatrix();
				}
			}
			// The change signal is dispatched while the write lock is still held.
			if (!suppressChangeSignal) {
				_changedSignal.dispatch(changes);
			}
		} finally {
			_writeLock.unlock();
		}

		return parentChanges;
	}

	@Override
	public EntityRefreshOperation refresh() {
		// Under _refreshLock, callers arriving while a CollectionRefreshOperation is current get
		// that same operation back instead of a second one.
		synchronized (_refreshLock) {
			EntityRefreshOperation op = null;
			Operation currentOp = getCurrentStateChangingOperation();
			if (currentOp instanceof CollectionRefreshOperation) {
				op = (CollectionRefreshOperation) currentOp;
			}
			else {
				if (isSearch()) {
					currentOp = _operationFactory.createSearchRefreshOperation(this);
				}
				else {
					currentOp = _operationFactory.createCollectionRefreshOperation(this);
				}
				try {
					// A DoubleStartException is only logged, and the operation is still returned.
					currentOp.start(_executor);
				} catch (Operation.DoubleStartException e) {
					// This is just an extra-check, which is not supposed to succeed
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
				}
				op = (EntityRefreshOperation) currentOp;
			}
			return op;
		}
	}

	/**
	 * Returns null when there is no chunk list.
	 */
	public ISignalingPagedChunk getLeadingChunk() {
		return getChunks() != null ? getChunks().getLeadingChunk() : null;
	}

	/**
	 * Builds the matrix at most once under _matrixLock. It needs both a leading chunk and a
	 * layout, sizes the matrix by the layout's cellsPerRow, loads the chunk's current elements as
	 * if they were appended at the back, and announces cardMatrix as a change from null. If either
	 * part is missing, _matrix stays null and a later call tries again.
	 */
	public void initializeMatrix() {
		synchronized (_matrixLock) {
			if (_matrix == null) {
				ISignalingPagedChunk chunk = getLeadingChunk();
				if (chunk != null && getLayout() != null) {
					_matrix = new CardMatrix(getLayout().getCellsPerRow());
					// Load in the cards from the _chunks - some will already be
					// in memory.
					LinkedList<CollectionElement> elements = chunk.getElements();
					if (elements != null) {
						ChunkElementsAddedData addedData = new ChunkElementsAddedData(
								chunk,
								elements,
								ChunkElementsAddedData.LocationAdded.BACK);
						// _matrix is already set at this point, so loadCardsIntoMatrix does not
						// call back into initializeMatrix.
						loadCardsIntoMatrix(addedData);
					}
					_changedSignal.dispatch(PropertyChange.createList(this, "cardMatrix", null, _matrix));
				}
				// Also runs when the matrix could not be built, so the handlers still get attached
				// once a leading chunk exists.
				createElementAddedSignal();
			}
		}
	}

	public EntityDescriptor jsonToDescriptor(InputStream inputStream)
			throws EntityDeliveryServiceParserException {
		return _entityParser.parseCollection(inputStream);
	}

	/**
	 * Returns the current CollectionLoadMoreElementsOperation if one is running; otherwise it asks
	 * the factory for a new one and starts it on _executor. A null result from the factory is
	 * returned as null.
	 */
	public CollectionLoadMoreElementsOperation loadMoreElements(
			ISignalingPagedChunk chunk,
			ISignalingPagedChunk.LoadMoreOption loadMoreOption) {
		Operation currentOp = getCurrentStateChangingOperation();

		if (currentOp instanceof CollectionLoadMoreElementsOperation) {
			DpsLog.d(
					DpsLogCategory.CHUNKS,
					"getCurrentStateChangingOperation already is CollectionLoadMoreElementsOperation");
			return (CollectionLoadMoreElementsOperation) currentOp;
		}
		else {
			currentOp = _operationFactory.createCollectionLoadMoreElementsOperation(
					chunk,
					loadMoreOption);
			if (currentOp != null) {
				try {
					currentOp.start(_executor);
				} catch (Operation.DoubleStartException e) {
					// This is just an extra-check, which is not supposed to
					// succeed
					DpsLog.e(
							DpsLogCategory.CHUNKS,
							e,
							"Unexpected DoubleStartException");
				}
			}
			return (CollectionLoadMoreElementsOperation) currentOp;
		}
	}

	/**
	 * Reacts to a chunk merge only when the merged-in chunk has become the leading one. It then
	 * moves the elements-added handler from the old chunk to the new one and reloads every element
	 * of the new chunk as FRONT data, which clears the matrix first. Merges that leave the leading
	 * chunk unchanged are ignored.
	 */
	private void updateElementsAddedSignalToNewChunk(PropertyChange<IChunkList> chunkListPropertyChange) {
		synchronized (_matrixLock) {
			ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) chunkListPropertyChange.getOldValue();
			ISignalingPagedChunk newChunk = (ISignalingPagedChunk) chunkListPropertyChange.getNewValue();
			ISignalingPagedChunk leadingChunk = getLeadingChunk();
			DpsLog.d(
					DpsLogCategory.CHUNKS,
					"loadCardsIntoMatrix - oldChunk:%s, newChunk:%s, leadingChunk:%s",
					oldChunk,
					newChunk,
					leadingChunk);
			if (newChunk == leadingChunk) {
				if (_elementsAddedHandler == null) {
					createElementAddedSignal();
				} else {
					// The handler is added to the new chunk before it is removed from the old one,
					// so it is always registered on at least one of them.
					newChunk.getElementsAddedSignal().add(_elementsAddedHandler);
					oldChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
				}

				// since the chunk elements should be set, load them.
				ChunkElementsAddedData addedData = new ChunkElementsAddedData(
						newChunk,
						newChunk.getElements(),
						ChunkElementsAddedData.LocationAdded.FRONT);
				loadCardsIntoMatrix(addedData);
			}
		}
	}

	/**
	 * Turns collection elements into Cards and lays them into the matrix. Data from any chunk
	 * other than the leading one is ignored, and nothing happens unless the chunk holds more
	 * elements than the matrix already counts. FRONT data rebuilds from scratch by clearing the
	 * matrix and re-adding every element of the chunk; BACK data appends only the newly added
	 * elements.
	 */
	private void loadCardsIntoMatrix(ChunkElementsAddedData addedData) {
		if (_matrix == null) {
			initializeMatrix();
		}
		// The matrix is read once into a local, so a layout signal that resets _matrix to null
		// meanwhile does not change which matrix is filled under its lock.
		final CardMatrix matrix = _matrix;
		if (matrix == null) {
			return;
		}
		synchronized (matrix) {
			if (addedData.chunk == getLeadingChunk()) {
				List<CollectionElement> chunkElements = addedData.chunk.getElements();

				// Example: a chunk of 20 elements with a matrix count of 20 is skipped, while 25
				// elements go on.
				if (chunkElements.size() <= matrix.getCount()) {
					DpsLog.w(
							DpsLogCategory.CHUNKS,
							"loadCardsIntoMatrix - Doing nothing. Chunk element count must be greater than the matrix card count. \"%s\"",
							getName());
					return;
				}

				List<CollectionElement> itemsToAdd;
				if (addedData.locationAdded.equals(ChunkElementsAddedData.LocationAdded.FRONT)) {
					matrix.clear();
					itemsToAdd = addedData.chunk.getElements();
				}
				else {
					itemsToAdd = addedData.elementsAdded;
				}

				List<Card> cards = new ArrayList<Card>();
				for (CollectionElement element : itemsToAdd) {
					boolean shouldShow = true;
					ContentElement<?> content = element.getContentElement();
					Collection parent = element.getCollection();
					Layout layout = parent != null ? parent.getLayout() : null;
					CardTemplate template = element.getCardTemplate();

					// itemToAdd can be either a Collection or an Article.
					if (content instanceof Article) {
						Article article = (Article) content;
						if (!isSearch() && article.hideFromBrowsePage() == true) {
							shouldShow = false;
						}
						else {
							shouldShow = true;
						}
					}
					else {
						// Any other content needs a card template that the parent collection's
						// layout contains; otherwise it is hidden and logged as an error.
						if (template == null || layout == null || !layout.hasTemplate(template)) {
							shouldShow = false;
							DpsLog.e(
									DpsLogCategory.BROWSE_VIEW,
									"Hiding item from BrowseView because of content problems: %s",
									content);
						}
					}

					if (shouldShow) {
						cards.add(new Card(element));
					}
				}
				DpsLog.d(
						DpsLogCategory.CHUNKS,
						"Added %d elements to the cards list for \"%s\".",
						cards.size(),
						getName());

				// Only a non-empty batch changes the matrix, marks the object unpersisted and
				// starts a background persist.
				if (cards.size() > 0) {
					LayoutAlgorithm.apply(matrix, cards, null);
					_persisted.set(false);
					backgroundPersist();
				}
			}
		}
	}

	/**
	 * Follows the same reuse-or-start pattern as loadMoreElements, here for loading elements at a
	 * target; parentCollection is passed through to the factory.
	 */
	public CollectionLoadElementsOperation loadAtAsync(Collection parentCollection, LoadAtTarget target) {
		Operation currentOp = getCurrentStateChangingOperation();

		if (currentOp instanceof CollectionLoadElementsOperation) {
			DpsLog.d(
					DpsLogCategory.MODEL,
					"getCurrentStateChangingOperation already is CollectionLoadElementsOperation");
			return (CollectionLoadElementsOperation) currentOp;
		}
		else {
			currentOp = _operationFactory.createCollectionLoadElementsOperation(parentCollection, target);
			if (currentOp != null) {
				try {
					currentOp.start(_executor);
				} catch (Operation.DoubleStartException e) {
					// This is just an extra-check, which is not supposed to succeed
					DpsLog.e(
							DpsLogCategory.OPERATIONS,
							e,
							"Unexpected DoubleStartException");
				}
			}
			return (CollectionLoadElementsOperation) currentOp;
		}
	}

	/**
	 * Loads on the caller's thread through the chunk list, which is created if needed; any failure
	 * propagates to the caller.
	 */
	public void loadAtSync(LoadAtTarget target) throws Throwable {
		getChunks().loadAt(target);
	}

	/**
	 * Replaces the whole chunk list with one built from the given elements. The handlers are first
	 * detached from the old leading chunk and the old chunk list, and then
	 * createElementAddedSignal attaches them to the new list.
	 */
	public void setSideloadedCollectionElements(List<CollectionElement> elements) {
		if (_chunks != null) {
			ISignalingPagedChunk oldLeadingChunk = _chunks.getLeadingChunk();
			if (oldLeadingChunk != null && _elementsAddedHandler != null) {
				oldLeadingChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
			}
			if (_chunkMergedHandler != null) {
				_chunks.getChunkMergedSignal().remove(_chunkMergedHandler);
			}
		}
		// Clearing both handlers lets createElementAddedSignal attach fresh ones, because its null
		// checks would otherwise skip them.
		_elementsAddedHandler = null;
		_chunkMergedHandler = null;
		_chunks = _entityFactory.createCollectionChunks(this);
		_chunks.createPagedChunk(elements);
		createElementAddedSignal();
	}

	/**
	 * Moves both layout handlers from the old Layout to the new one, so only the current layout
	 * can reset the matrix. It marks the layout as loaded and always drops the matrix, which
	 * initializeMatrix rebuilds later. A null newLayout is allowed and leaves no handlers
	 * attached.
	 */
	private void replaceLayout(Layout newLayout) {
		if (_layout != null) {
			_layout.getChangedSignal().remove(_layoutChangeHandler);
			_layout.getInvalidateSignal().remove(_layoutInvalidateHandler);
		}
		_layout = newLayout;
		_hasLoadedLayout.set(true);
		if (_layout != null) {
			_layout.getChangedSignal().add(_layoutChangeHandler);
			_layout.getInvalidateSignal().add(_layoutInvalidateHandler);
		}
		_matrix = null;
	}

	// -------------------------------------------------------------------------
	//
	// public methods
	//
	// -------------------------------------------------------------------------

	public IChunkList getChunks() {
		// Creates the chunk list on first use, so it returns null only if the factory does.
		_readLock.lock();
		try {
			if (_chunks == null) {
				_chunks = _entityFactory.createCollectionChunks(this);
			}
			return _chunks;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * May still return null when there is no leading chunk or layout yet.
	 */
	public CardMatrix getMatrix() {
		_readLock.lock();
		try {
			if (_matrix == null) {
				initializeMatrix();
			}
			return _matrix;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * @return the openTo
	 */
	public OpenTo getOpenTo() {
		_readLock.lock();
		try {
			return _openTo;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Defines whether this Collection is pinnable
	 * 
	 * @return Flag to indicate whether this Collection can be pinned.
	 */
	public boolean isPinnable() {
		_readLock.lock();
		try {
			// Null, meaning no descriptor supplied a value, reads as not pinnable.
			return _allowDownload == null ? false : _allowDownload;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isHorizontalNavigationEnabled() {
		_readLock.lock();
		try {
			return _isHorizontalNavigationEnabled;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * @return the readingPosition
	 */
	public ReadingPosition getReadingPosition() {
		_readLock.lock();
		try {
			return _readingPosition;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * @return the findElementHref
	 */
	public String getFindElementHref() {
		_readLock.lock();
		try {
			return _findElementHref;
		} finally {
			_readLock.unlock();
		}
	}

	public DynamicSizedImageHref getDynamicBackgroundHref() {
		_readLock.lock();
		try {
			return _backgroundHref;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Returns only the default href of the dynamically sized background, or null when no
	 * background link was given.
	 */
	public String getBackgroundHref() {
		_readLock.lock();
		try {
			return _backgroundHref == null
					? null
					: _backgroundHref.getDefaultHref();
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * For an instance read from the database, the first call replaces the id-only _layout with the
	 * full row from the Layout table and attaches the layout handlers. getAndSet lets only one
	 * caller see false, so this reload happens at most once. If the query fails, the error is
	 * logged and the stub is kept.
	 */
	public Layout getLayout() {
		if (!_hasLoadedLayout.getAndSet(true) && _layout != null) {
			try {
				synchronized (Layout.DATABASE_LOCK) {
					_layout = Layout.getDao().queryForId(_layout.getId());
				}
				_layout.getChangedSignal().add(_layoutChangeHandler);
				_layout.getInvalidateSignal().add(_layoutInvalidateHandler);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
			}
		}
		_readLock.lock();
		try {
			return _layout;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isIssue() {
		_readLock.lock();
		try {
			return _isIssue == null ? false : _isIssue;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Returns true only when this is not a shell, a matrix already exists, a non-shell layout is
	 * available, and every card template of the layout reports distilled content for the matrix at
	 * the device's usable screen size. It never builds the matrix, so a null matrix gives false; a
	 * layout with no templates gives true.
	 */
	public boolean isDistilled(final Context context) {

		if (isShell() || _matrix == null || getLayout() == null || getLayout().isShell()) {
			return false;
		}

		for (final LayoutCardTemplate layoutTemplate : getLayout().getCardTemplates()) {
			final CardTemplate template = layoutTemplate.getCardTemplate();
			if (!template.hasDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(context))) {
				return false;
			}
		}

		return true;
	}

	public boolean isSearch() {
		return _isSearch;
	}

	public String getSearchKeyword() {
		return _searchKeyword;
	}

	public HashMap<String, String> getRestrictedContentMetadataMap() {
		return _restrictedContentMetadataMap;
	}

	/**
	 * Hands the shared static DAO to the superclass.
	 */
	@Override
	protected Dao<Collection, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		return Collection.DATABASE_LOCK;
	}

	/**
	 * Pre-increment returns the new count; for example, the third call starting from 0 returns 3.
	 */
	public int incrementViewCount() {
		_writeLock.lock();
		try {
			return ++_openCount;
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * A null hash is looked up as NO_HASH, matching how getOrCreateFilteredCollection keys data
	 * that has no hash.
	 */
	public boolean hasFilteredCollection(final String visibilityHash) {
		_readLock.lock();
		try {
			final String key = visibilityHash == null ? "NO_HASH" : visibilityHash;
			final boolean hasFilteredCollection;
			synchronized (_filteredCollection) {
				hasFilteredCollection = _filteredCollection.containsKey(key);
			}
			return hasFilteredCollection;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Loads FilteredCollectionData by id under its database lock. A null id, a missing row or a
	 * logged SQL error all return null without creating anything.
	 */
	public FilteredCollection getOrCreateFilteredCollection(final String id) {
		_readLock.lock();
		try {
			FilteredCollectionData data = null;
			if (id != null) {
				synchronized (FilteredCollectionData.DATABASE_LOCK) {
					try {
						data = FilteredCollectionData.getDao().queryForId(id);
					} catch (SQLException e) {
						DpsLog.e(
								DpsLogCategory.DATABASE,
								e,
								"Unable to load FilteredCollectionData from database");
					}
				}
			}
			return data == null
					? null
					: getOrCreateFilteredCollection(data);
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * A null descriptor gives null; otherwise the factory supplies the data, and the
	 * visibility-hash cache decides whether a new FilteredCollection is made.
	 */
	public FilteredCollection getOrCreateFilteredCollection(
			final CollectionDescriptor collectionDescriptor) {
		_readLock.lock();
		try {
			return collectionDescriptor == null
					? null
					: getOrCreateFilteredCollection(_entityFactory.getOrCreateFilteredCollectionData(collectionDescriptor));
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Keeps at most one FilteredCollection per visibility hash, and data that is null or has no
	 * hash shares the NO_HASH slot. A later call with different data but the same hash gets the
	 * existing instance back. The map lock makes check-and-create atomic, so concurrent callers
	 * with the same hash receive the same object.
	 */
	public FilteredCollection getOrCreateFilteredCollection(
			final FilteredCollectionData fcData) {
		_readLock.lock();
		try {
			synchronized (_filteredCollection) {
				final String key = fcData != null && fcData.getVisibilityHash() != null
						? fcData.getVisibilityHash()
						: "NO_HASH";
				FilteredCollection fc = _filteredCollection.get(key);
				if (fc == null) {
					fc = _entityFactory.createFilteredCollection(this, fcData);
					_filteredCollection.put(key, fc);
				}
				return fc;
			}
		} finally {
			_readLock.unlock();
		}
	}

	// Search collections are never persisted.
	@Override
	public void persist() throws SQLException {
		if (!isSearch()) {
			super.persist();
		}
	}

	/**
	 * Asks the entitlement service for an existing entitlement on this collection's product ids,
	 * returning it only when isEntitlement is true and null otherwise.
	 */
	public Entitlement getEntitlement() {
		Entitlement entitlement = _entitlementService.getExistingEntitlement(getProductIds(), true);
		if (entitlement == null || !entitlement.isEntitlement()) {
			entitlement = null;
		}
		return entitlement;
	}

	// -------------------------------------------------------------------------
	//
	// private properties
	//
	// -------------------------------------------------------------------------

	private OpenTo _openTo;

	/**
	 * Created in each constructor and reused by replaceLayout and getLayout, so the same handler
	 * instances can later be removed from an old layout.
	 */
	private Signal.Handler<List<PropertyChange<Layout>>> _layoutChangeHandler;
	private Signal.Handler<Void> _layoutInvalidateHandler;

}
