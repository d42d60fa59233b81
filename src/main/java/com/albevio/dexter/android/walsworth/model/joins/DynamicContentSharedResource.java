/*
 * Base class for a persisted join row between a DynamicContent and a SharedResource that also owns
 * a symbolic-link file. The two row constructors differ: the public one is for new joins, and the
 * package-private one marks the instance as already persisted. The shared-resource reference is
 * loaded lazily from the database on first access. postConstruct() needs the injected utilities
 * and signal factory to be set first. Reads of the mutable fields go through a shared read/write
 * lock, and operation tracking is handed to an OperationOwnerDelegate.
 */
package com.albevio.dexter.android.walsworth.model.joins;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.vo.Resource;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationOwner;
import com.albevio.dexter.android.walsworth.operation.OperationOwnerDelegate;
import com.albevio.dexter.android.walsworth.persistence.Persistent;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class DynamicContentSharedResource implements OperationOwner, Persistent
{

	public DynamicContentSharedResource(
			DynamicContent dynamicContent, 
			Resource resource, 
			UnversionedReference<SharedResource> sharedResource)
	{
		// _persisted is left false here, so a join built by this constructor counts as new and not
		// yet stored.
		_dynamicContent = dynamicContent;
		_resource = resource;
		_sharedResource = sharedResource;
	}

	public File getSymbolicLinkFrom()
	{
		_readLock.lock();
		try
		{
			return _symbolicLinkFrom;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	/**
	 * On the first call, if a reference is held, it replaces the stored stub with the row fetched
	 * by entity id. The flag is set before the query, so a failed load is logged and never
	 * retried, and the unloaded reference is returned from then on.
	 */
	public UnversionedReference<SharedResource> getSharedResource()
	{
		// Synchronizing on the flag object makes other callers wait for an ongoing load instead of
		// reading a half-replaced reference.
		synchronized (_hasLoadedSharedResource)
		{
			if (!_hasLoadedSharedResource.getAndSet(true) && _sharedResource != null)
			{
				// The class-wide UnversionedReference lock serializes this query with other users
				// of that shared DAO.
				synchronized (UnversionedReference.DATABASE_LOCK)
				{
					try
					{
						_sharedResource = UnversionedReference.getDao().queryForId(_sharedResource.getEntityId());
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}
				}
			}
		}
		
		_readLock.lock();
		try
		{
			return _sharedResource;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	@Override
	public boolean shouldPostConstruct() {
		// This is true until postConstruct() has run once, so the setup it does happens a single
		// time per instance.
		return _hasPostConstructed == false;
	}

	@Override
	public void postConstruct() {
		// The link is built only when no path was loaded from the symbolicLinkFrom column, so a
		// row read back from the database keeps its stored path. Both this step and the signal
		// creation use injected fields, which therefore must already be set.
		_hasPostConstructed = true;
		if(_symbolicLinkFrom == null)
			_symbolicLinkFrom = _sharedResourceUtils.createSymbolicLinkFrom(_resource);
		_changedSignal = _signalFactory.createSignal();
	}
	
	@Override
	public Operation<?> getCurrentStateChangingOperation() {
		return _operationOwnerDelegate.getCurrentStateChangingOperation();
	}
	@Override
	public void registerOperation(Operation<?> operation) {
		_operationOwnerDelegate.registerOperation(operation);
	}
	@Override
	public void operationComplete(Operation<?> operation) {
		_operationOwnerDelegate.operationComplete(operation);
	}
	@Override
	public boolean validateKey(ModificationKey key) {
		return _operationOwnerDelegate.validateKey(key);
	}	

	/**
	 * Package-private constructor for rows rebuilt from the database. It marks the instance as
	 * persisted and leaves the lazy-load flags false, so references get fetched on demand.
	 */
	DynamicContentSharedResource()
	{
		_persisted.set(true);
	}
	
	private boolean _hasPostConstructed = false;
	private Resource _resource = null;
	
	private SignalFactory.SignalImpl<List<PropertyChange<DynamicContentSharedResource>>> _changedSignal;
	
	@Inject
	SignalFactory _signalFactory;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	SharedResourceUtils _sharedResourceUtils;

	private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();
	
	/**
	 * Every operation-tracking method of OperationOwner is passed straight to this delegate, which
	 * is built with a null argument.
	 */
	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

	@DatabaseField(generatedId=true)
	private int _id;
	
	protected final AtomicBoolean _persisted = new AtomicBoolean(false);
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
	
	/**
	 * The two foreign columns form a unique combination, so the same content and resource cannot
	 * be joined twice. Only the dynamicContent column is indexed.
	 */
	@DatabaseField(columnName="dynamicContent", foreign=true, uniqueCombo=true, index=true)
	protected DynamicContent _dynamicContent;
	@DatabaseField(columnName="sharedResource", foreign=true, uniqueCombo=true)
	private UnversionedReference<SharedResource> _sharedResource;
	/**
	 * This flag is never changed in this class, so it is left for subclasses to manage.
	 */
	protected final AtomicBoolean _hasLoadedDynamicContent = new AtomicBoolean(false);
	private final AtomicBoolean _hasLoadedSharedResource = new AtomicBoolean(false);
	
	/**
	 * The File is stored in serialized form rather than as a plain path string.
	 */
	@DatabaseField(columnName="symbolicLinkFrom", dataType=DataType.SERIALIZABLE)
	private File _symbolicLinkFrom = null;
}
