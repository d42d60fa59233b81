/*
 * Base model object that is stored through ORMLite, refreshed from parsed EntityDescriptors and
 * observed through a change signal. An instance is built either empty, for a row loaded from the
 * database and marked persisted, or from a descriptor, which leaves it unpersisted and blocks
 * writes entirely when it is sideloaded. After injection, postConstruct must run to create
 * _changedSignal and the publication reference. updateWith and setEdgeAuthToken change fields
 * under the write lock and clear _persisted, and persist writes through the subclass DAO only
 * while that flag is clear. Getters take the read lock, and operation tracking and
 * modification-key checks go through an OperationOwnerDelegate.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EdgeAuthToken;
import com.albevio.dexter.android.walsworth.model.enums.EntityType;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.model.vo.EntityDescriptor;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationOwner;
import com.albevio.dexter.android.walsworth.operation.OperationOwnerDelegate;
import com.albevio.dexter.android.walsworth.operation.refresh.EntityRefreshOperation;
import com.albevio.dexter.android.walsworth.persistence.Persistent;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParserException;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;
import com.albevio.dexter.android.walsworth.utils.PrimitiveUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * T is the concrete entity type. It is used in change-signal payloads and in the DAO type returned
 * by getInternalDao.
 */
public class Entity<T extends Entity> implements OperationOwner, Persistent
{
	/**
	 * The primary key has the form "type::::selfHref". _type and _selfHref are not columns and are
	 * filled lazily from it by splitId.
	 */
	@DatabaseField(columnName = "id", id = true)
	protected String _id = "";
	protected String _type;
	protected String _selfHref;

	/**
	 * The timestamp and duration are in seconds: setEdgeAuthToken compares their sum with
	 * System.currentTimeMillis() / 1000.
	 */
	@DatabaseField(columnName = "edgeAuthTokenTimestamp")
	private long    _edgeAuthTokenTimestamp = 0;
	@DatabaseField(columnName = "edgeAuthTokenDuration")
	private long    _edgeAuthTokenDuration = 0;

	@DatabaseField(columnName = "isShell")
	private boolean _isShell = false;

	/**
	 * The read lock guards the getters and persist. The write lock guards updateWith and
	 * setEdgeAuthToken.
	 */
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();

	protected boolean _hasPostConstructed = false;
	/**
	 * True when this object's state is known to match its stored row. Changes clear it, and
	 * persist sets it again before writing.
	 */
	protected final AtomicBoolean _persisted = new AtomicBoolean(false);
	/**
	 * Set only for sideloaded entities built from a descriptor, and it makes persist skip the
	 * write.
	 */
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
	/**
	 * When false, the first getPublication call reloads the full publication row. The descriptor
	 * constructor sets it to true.
	 */
	private AtomicBoolean _haveLoadedPublication = new AtomicBoolean(false);

	protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;
	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

	/**
	 * Makes refresh check for a running refresh and start a new one as a single step, so two
	 * callers cannot both start one.
	 */
	protected final Object _refreshLock = new Object();

	/**
	 * Cached token object. getEdgeAuthToken rebuilds it lazily, and updateWith resets it to null
	 * when anything changes.
	 */
	private EdgeAuthToken _edgeAuthTokenWrapper = null;

	/**
	 * These four fields are filled by Entity$$InjectAdapter and must be set before postConstruct,
	 * refresh or backgroundPersist run.
	 */
	@Inject
	SignalFactory _signalFactory;
	@Inject
	OperationFactory _operationFactory;
	@Inject
	EntityFactory _entityFactory;
	@Inject
	BackgroundExecutor _executor;

	private final boolean _isSideloaded;
//*******************************
//Platform Fields
//*******************************
	private String _publicationId;
	@DatabaseField(columnName = "entityId", indexName = "entityQueryIndex")
	protected String _entityId;
	@DatabaseField(columnName = "latestVersion")
	protected String _latestVersionHref;
	@DatabaseField(columnName = "name")
	private String _name;
	@DatabaseField(columnName = "version")
	private String _version;
	@DatabaseField(columnName = "published", indexName = "entityQueryIndex")
	private Date _published;
	@DatabaseField(columnName = "created")
	private Date _created;
	@DatabaseField(columnName = "modified", indexName = "entityQueryIndex")
	private Date _modified;
	@DatabaseField(columnName = "edgeAuthToken")
	private String _edgeAuthToken;
	@DatabaseField(columnName = "edgeAuthTokenScope")
	private String _edgeAuthTokenScope;
	/**
	 * As an ORMLite foreign field, only the referenced id is stored, which is why getPublication
	 * reloads the full row once.
	 */
	@DatabaseField(columnName = "publicationId", foreign = true)
	private UnversionedReference<Publication> _publication;
//*******************************

	public static Entity<?> queryForId(String id, String className)
		throws SQLException
	{
		// ContentElement is searched first. Otherwise the simple class name picks one of four
		// DAOs, and any other name gives null.
		Entity<?> item = ContentElement.queryById(id, className);
		if (item != null) {
			return item;
		} else {
			switch(className) {
			case "Publication":
				item = Publication.getDao().queryForId(id);
				break;
			case "Layout":
				item = Layout.getDao().queryForId(id);
				break;
			case "CardTemplate":
				item = CardTemplate.getDao().queryForId(id);
				break;
			case "SharedResource":
				item = SharedResource.getDao().queryForId(id);
				break;
			default:
				item = null;
			}
		}

		return item;
	}

	@SuppressWarnings("unchecked")
	public Entity ()
	{
		// Used for rows loaded from the database. Marking the entity persisted stops an unchanged
		// entity from being written back.
		_persisted.set(true);
		_isSideloaded = false;
	}

	@SuppressWarnings("unchecked")
	public Entity (EntityDescriptor desc)
	{
		// Both flags are set to true, so getPublication does not query the database; postConstruct
		// supplies the publication reference instead.
		_haveLoadedCurrentStateChangingOperation.set(true);
		_haveLoadedPublication.set(true);

		// The key joins getType() and the descriptor's selfHref with the same "::::" separator
		// that splitId looks for.
		_id = getType() + "::::" +desc.selfHref;

		_entityId = desc.entityId;
		_publicationId = desc.publicationId;
		if(desc.links != null)
		{
			// When both links are present, browsePageLatestVersion wins over latestVersion.
			if(desc.links.containsKey("browsePageLatestVersion"))
			{
				_latestVersionHref = desc.links.get("browsePageLatestVersion").href;
			}
			else if(desc.links.containsKey("latestVersion"))
			{
				_latestVersionHref = desc.links.get("latestVersion").href;
			}
		}
		_name = desc.name;
		_version = desc.version;
		_published = desc.published;
		_created = desc.created;
		_isShell = PrimitiveUtils.safeAssign(desc.isShell);

		// A missing published date is treated as the epoch
		if (_published == null) {
			_published = new Date(0);
		}

		// If this is a shell, then use the epoch as modification time as well,
		// otherwise use the specified date
		if (_isShell) {
			_modified = new Date(0);
		} else {
			_modified = desc.modified;
		}

		_edgeAuthToken = desc.edgeAuthToken;

		_edgeAuthTokenTimestamp = PrimitiveUtils.safeAssign(desc.edgeAuthTokenTimestamp);
		_edgeAuthTokenDuration = PrimitiveUtils.safeAssign(desc.edgeAuthTokenDuration);
		_edgeAuthTokenScope = desc.edgeAuthTokenScope;
		_isSideloaded = desc.isSideloaded;
		// A sideloaded entity is marked unpersisted, so persist never writes it.
		_unpersisted.set(desc.isSideloaded);
	}

	public EntityRefreshOperation refresh()
	{
		// An existing refresh operation is reused. If the current state-changing operation is of
		// any other kind, or there is none, a new refresh operation is created and started. A
		// DoubleStartException is only logged, and the operation is still returned.
		synchronized (_refreshLock)
		{
			Operation op = getCurrentStateChangingOperation();
			if ((op != null) && (op instanceof EntityRefreshOperation))
			{
				return (EntityRefreshOperation) op;
			}
			else
			{
				op = _operationFactory.createEntityRefreshOperation(this);
				try
				{
					op.start(_executor);
				} catch (Operation.DoubleStartException e)
				{
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
				}

				return (EntityRefreshOperation) op;
			}
		}
	}

	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
		return null;
	}

	/**
	 * Throws unless key passes validateKey. Each descriptor field that is non-null and differs
	 * from the current value is copied in and recorded as a PropertyChange with its old and new
	 * value, so null fields never clear data. For example, with _name "A" and desc.name "B", the
	 * list gets ("name", "A", "B") and _name becomes "B". An empty list means nothing changed.
	 * Dispatching requires postConstruct to have created _changedSignal.
	 */
	public List<PropertyChange<T>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal)
	{
		if (!validateKey(key))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		_writeLock.lock();
		List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();
		try
		{
			if (desc.entityId != null && (_entityId == null || !_entityId.equals(desc.entityId)))
			{
				changeList.add(new PropertyChange(this, "entityId", _entityId, desc.entityId, caller));

				_entityId = desc.entityId;
			}

			if (desc.publicationId != null && (_publicationId == null || !_publicationId.equals(desc.publicationId)))
			{
				changeList.add(new PropertyChange(this, "publicationId", _publicationId, desc.publicationId, caller));

				_publicationId = desc.publicationId;
				// The reference id is rebuilt the same way as in postConstruct.
				_publication = _entityFactory.getOrCreateUnversionedReference(this instanceof SharedResource ? _publicationId : "urn:" + _publicationId, null);
			}

			if(desc.links != null && (desc.links.get("browsePageLatestVersion") != null || desc.links.get("latestVersion") != null))
			{
				String newUri = (desc.links.get("browsePageLatestVersion") != null ? desc.links.get("browsePageLatestVersion") : desc.links.get("latestVersion")).href;
				if(!newUri.equals(_latestVersionHref))
				{
					changeList.add(new PropertyChange(this, "latestVersion", _latestVersionHref, newUri, caller));

					_latestVersionHref = newUri;
				}
			}

			if (desc.name != null && !desc.name.equals(_name))
			{
				changeList.add(new PropertyChange(this, "name", _name, desc.name, caller));

				_name = desc.name;
			}

			if (desc.version != null && !desc.version.equals(_version))
			{
				changeList.add(new PropertyChange(this, "version", _version, desc.version, caller));

				_version = desc.version;
			}

			if (desc.published != null && !desc.published.equals(_published))
			{
				changeList.add(new PropertyChange(this, "published", _published, desc.published, caller));

				_published = desc.published;
			}

			if (desc.created != null && !desc.created.equals(_created))
			{
				changeList.add(new PropertyChange(this, "created", _created, desc.created, caller));

				_created = desc.created;
			}

			if (desc.modified != null && !desc.modified.equals(_modified))
			{
				changeList.add(new PropertyChange(this, "modified", _modified, desc.modified, caller));

				_modified = desc.modified;
			}

			if(desc.edgeAuthToken != null && !desc.edgeAuthToken.equals(_edgeAuthToken))
			{
				changeList.add(new PropertyChange(this, "edgeAuthToken", _edgeAuthToken, desc.edgeAuthToken, caller));

				_edgeAuthToken = desc.edgeAuthToken;
			}

			// The descriptor value is a boxed Long. It is checked for null first and then unboxed
			// for the != comparison with the long field.
			if(desc.edgeAuthTokenTimestamp != null && _edgeAuthTokenTimestamp != desc.edgeAuthTokenTimestamp)
			{
				changeList.add(new PropertyChange(this, "edgeAuthTokenTimestamp", _edgeAuthTokenTimestamp, desc.edgeAuthTokenTimestamp, caller));

				_edgeAuthTokenTimestamp = desc.edgeAuthTokenTimestamp;
			}

			if(desc.edgeAuthTokenDuration != null && _edgeAuthTokenDuration != desc.edgeAuthTokenDuration)
			{
				changeList.add(new PropertyChange(this, "edgeAuthTokenDuration", _edgeAuthTokenDuration, desc.edgeAuthTokenDuration, caller));

				_edgeAuthTokenDuration = desc.edgeAuthTokenDuration;
			}

			if(desc.edgeAuthTokenScope != null && !desc.edgeAuthTokenScope.equals(_edgeAuthTokenScope))
			{
				changeList.add(new PropertyChange(this, "edgeAuthTokenScope", _edgeAuthTokenScope, desc.edgeAuthTokenScope, caller));

				_edgeAuthTokenScope = desc.edgeAuthTokenScope;
			}

			if (desc.isShell != null && !desc.isShell.equals(_isShell))
			{
				changeList.add(new PropertyChange(this, "isShell", _isShell, desc.isShell, caller));
				_isShell = desc.isShell;
			}

			// Any change invalidates the cached token object and marks the entity for the next
			// persist.
			if (!changeList.isEmpty())
			{
				_edgeAuthTokenWrapper = null;
				_persisted.set(false);
			}
		}
		finally
		{
			_writeLock.unlock();

			// The signal is sent after the write lock is released, so listeners can call getters.
			// Because this runs in finally, changes recorded before an exception are still
			// dispatched.
			if (!changeList.isEmpty() && !suppressChangeSignal)
			{
				_changedSignal.dispatch(changeList);
			}
		}

		return changeList;
	}

	public String getId()
	{
		splitId();

		return _id;
	}

	public String getType()
	{
		splitId();

		return _type;
	}

	public String getSelfHref()
	{
		splitId();

		return _selfHref;
	}

	protected void splitId()
	{
		// Splits the id only once: after _selfHref is set, later calls skip. For example,
		// "Article::::/x/1" gives _type "Article" and _selfHref "/x/1". An id without the
		// separator leaves both null.
		synchronized(_id)
		{
			if(_selfHref == null && _id.contains("::::"))
			{
				String[] idParts = _id.split("::::");

				_type = idParts[0];

				_selfHref = idParts[1];
			}
		}
	}

	public String getEntityId()
	{
		_readLock.lock();
		try
		{
			return _entityId;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getLatestVersionHref()
	{
		_readLock.lock();
		try
		{
			return _latestVersionHref;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getName()
	{
		_readLock.lock();
		try
		{
			return _name;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getVersion()
	{
		_readLock.lock();
		try
		{
			return _version;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public Date getPublished()
	{
		_readLock.lock();
		try
		{
			return _published;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public Date getCreated()
	{
		_readLock.lock();
		try
		{
			return _created;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public Date getModified()
	{
		_readLock.lock();
		try
		{
			return _modified;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * A null argument clears all token fields. A non-null token is ignored in two cases. The first
	 * is when a still-valid "contents" token would be replaced by a "thumbnail" token. The second
	 * is when a valid current token expires later than the new one. getEdgeAuthToken and getName
	 * take the read lock while this thread holds the write lock, which ReentrantReadWriteLock
	 * allows.
	 */
	public void setEdgeAuthToken(EdgeAuthToken edgeAuthToken)
	{
		_writeLock.lock();

		String token = null, scope = null;
		long timestamp = 0, duration = 0;

		try
		{
			if(edgeAuthToken != null)
			{
				// If the existing token has contents access and is still valid, a thumbnail token doesn't replace it
				if(Objects.equals(_edgeAuthTokenScope, "contents") && Objects.equals(edgeAuthToken.scope, "thumbnail"))
				{
					// Example: stored timestamp 1000 and duration 600 give an expiry of 1600. At
					// second 1200, 1200 < 1600, so the thumbnail token is dropped.
					if(System.currentTimeMillis() / 1000L < (_edgeAuthTokenTimestamp + _edgeAuthTokenDuration))
					{
						return;
					}
				}
				// Example: if the current expiry is 1600 and the new token has timestamp 1100 and
				// duration 300, then 1400 < 1600 and the current token is kept.
				if (getEdgeAuthToken() != null && getEdgeAuthToken().isValid() &&
						edgeAuthToken.timestamp + edgeAuthToken.duration < (_edgeAuthTokenTimestamp + _edgeAuthTokenDuration))
				{
					return;
				}

				token = edgeAuthToken.token;
				timestamp = edgeAuthToken.timestamp;
				duration = edgeAuthToken.duration;
				scope = edgeAuthToken.scope;

				DpsLog.d(DpsLogCategory.ENTITLEMENT, "Setting edgeAuthToken on %s: %d:%d:%s", getName(), timestamp, duration, scope);
			}
			else
			{
				DpsLog.d(DpsLogCategory.ENTITLEMENT, "Clearing edgeAuthToken on %s", getName());
			}

			_edgeAuthTokenWrapper = edgeAuthToken;
			_edgeAuthToken = token;
			_edgeAuthTokenTimestamp = timestamp;
			_edgeAuthTokenDuration = duration;
			_edgeAuthTokenScope = scope;
			_persisted.set(false);
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	public EdgeAuthToken getEdgeAuthToken()
	{
		_readLock.lock();
		try
		{
			// The wrapper is built only when a token string exists, so this returns null when no
			// token is stored.
			if(_edgeAuthTokenWrapper == null && _edgeAuthToken != null)
			{
				_edgeAuthTokenWrapper = new EdgeAuthToken(_edgeAuthToken, _edgeAuthTokenTimestamp, _edgeAuthTokenDuration, _edgeAuthTokenScope);
			}

			return _edgeAuthTokenWrapper;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public Boolean isShell()
	{
		_readLock.lock();
		try
		{
			return _isShell;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean isSideloaded()
	{
		_readLock.lock();
		try
		{
			return _isSideloaded;
		}
		finally
		{
			_readLock.unlock();
		}

	}

	public UnversionedReference<Publication> getPublication()
	{
		synchronized(_haveLoadedPublication)
		{
			// getAndSet allows a single load attempt. If the query fails, the stored foreign stub
			// stays in place and no retry happens.
			if (!_haveLoadedPublication.getAndSet(true))
			{
				try
				{
					synchronized(UnversionedReference.DATABASE_LOCK)
					{
						_publication = UnversionedReference.getDao().queryForId(_publication.getEntityId());
					}
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load Unversioned Publication reference from Database");
				}
			}
		}

		_readLock.lock();
		try
		{
			return _publication;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public Signal<List<PropertyChange<T>>> getChangedSignal()
	{
		return _changedSignal;
	}

	/**
	 * Must run after injection because it uses _signalFactory and _entityFactory. A Publication
	 * references itself by its entityId. Other entities use _publicationId, and if that is null,
	 * _publication stays null.
	 */
	@Override
	public void postConstruct()
	{
		_hasPostConstructed = true;

		_changedSignal = _signalFactory.createSignal();

		if (_publication == null)
		{
			if (this instanceof Publication)
			{
				_publication = _entityFactory.getOrCreateUnversionedReference(getEntityId(), (Publication) this);
			}
			else if (_publicationId != null)
			{
				// Shared resources reference the publication id without the "urn:" prefix
				if (this instanceof SharedResource)
				{
					_publication = _entityFactory.getOrCreateUnversionedReference(_publicationId, null);
				}
				else
				{
					_publication = _entityFactory.getOrCreateUnversionedReference("urn:" + _publicationId, null);
				}
			}
		}
	}

	@Override
	public boolean shouldPostConstruct()
	{
		return !_hasPostConstructed;
	}

	@Override
	public void persist()
		throws SQLException
	{
		_readLock.lock();
		try
		{
			// getAndSet marks the entity persisted before writing. If createOrUpdate throws, the
			// flag is cleared again. Only the read lock is held,
			// which still blocks setters during the write.
			if (!_persisted.getAndSet(true) && !_unpersisted.get())
			{
				try
				{
					synchronized (getDatabaseLock())
					{
						((Dao)getInternalDao()).createOrUpdate(this);
					}
				}
				catch (SQLException e)
				{
					_persisted.set(false);
					throw e;
				}
				DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", this.getClass().getSimpleName(), _id, this.hashCode());
			}
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Persist on a background thread.
	 */
	public void backgroundPersist()
	{
		// Failures on the background thread are logged and not reported to the caller.
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Entity.this.persist();
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", Entity.this);
				}
			}
		});
	}

	/**
	 * This function is here to enable inheritors to
	 * createOrUpdate against their own DAO.
	 * Ensure that this function is overridden
	 * in any object extending from a subclass.
	 */
	protected Dao<T, String> getInternalDao() throws SQLException {
		return null;
	}

	/**
	 * This function is here to enable inheritors to supply
	 * the database lock matching their DAO.  Ensure that this
	 * function is overridden in any object extending from a
	 * subclass in which getInternalDao has been overridden.
	 */
	protected Object getDatabaseLock(){
		return null;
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

	/**
	 * updateWith relies on this check and throws when the key is rejected.
	 */
	@Override
	public boolean validateKey(ModificationKey key)
	{
		return _operationOwnerDelegate.validateKey(key);
	}

	@Override
	public String toString()
	{
		// Example result: the class name, a colon and the id, followed by " [shell]" for shell
		// entities.
		String ret = this.getClass().getName() + ":" + getId();
		if (isShell()) {
			ret += " [shell]";
		}
		return ret;
	}

	public boolean isSimilar(EntityDescriptor desc) {
		// Has the same meaning as isSame in this class.
		return isSame(desc);
	}

	public boolean isSame(EntityDescriptor desc) {
		// Same id and same version
		return getId().equals(this.getType() + "::::" + desc.selfHref) &&
				Objects.equals(getVersion(), desc.version);
	}

	public boolean isVersioned() {
		// The four listed types are unversioned, and every other type counts as versioned.
		switch(EntityType.parse(this)) {
		case FILTERED_COLLECTION:
		case VIEW:
		case PUBLICATION:
		case SHARED_RESOURCE:
			return false;
		default:
			return true;
		}
	}
}
