/*
 * Stores one entitlement per product as a database row and keeps loaded objects in the model
 * cache. Objects come from an EntitlementDescriptor, or from the package-private constructor when
 * the database layer loads a row, and it then calls postConstruct to place them in the cache. A
 * read/write lock guards field access, with a separate monitor for database writes. Only objects
 * with an access ticket are cached, persisted or deleted.
 */
package com.albevio.dexter.android.walsworth.entitlement;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.persistence.ModelObjectCache;
import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.albevio.dexter.android.walsworth.persistence.Persistent;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class Entitlement implements Persistent
{
	@Inject
	static PersistenceManager _persistenceManager;
	/**
	 * Created on the first getDao call and reused afterwards.
	 */
	static Dao<Entitlement, String> _dao = null;
	
	/**
	 * productId is the primary key, so persisting a second object with the same product id
	 * replaces the row.
	 */
	@DatabaseField(id = true, columnName = "productId")
	private String _productId = null;
	/**
	 * Sources are stored as one comma-joined string, for example a,b for the list [a, b].
	 */
	@DatabaseField(columnName = "sources")
	private String _sources = null;
	@DatabaseField(columnName = "subscriberId")
	private String _subscriberId = null;
	@DatabaseField(columnName = "subscriberType")
	private String _subscriberType = null;
	@DatabaseField(columnName = "duration")
	private long _duration = 0L;
	@DatabaseField(columnName = "timeStamp")
	private long _timeStamp = 0L;
	@DatabaseField(columnName = "accessTicket")
	private String _accessTicket = null;
	@DatabaseField(columnName = "signature")
	private String _signature = null;
	@DatabaseField(columnName = "signingKeyId")
	private String _signingKeyId = null;
	
	// Thread-safety
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();
	/**
	 * Serializes persist and unpersist on the same object, since persist only holds the shared
	 * read lock.
	 */
	private final Object _persistenceLock = new Object();
	
	// Persistence
	private boolean _hasPostConstructed = false;
	
	/**
	 * Needs the static PersistenceManager to be injected first, because the field is read directly
	 * here.
	 */
	public static Dao<Entitlement, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(Entitlement.class);
		}
		
		return _dao;
	}
	
	Entitlement()
	{
	}
	
	public Entitlement(EntitlementDescriptor entitlementDescriptor)
	{
		if (entitlementDescriptor != null)
		{
			_productId = entitlementDescriptor.productId;
			_subscriberId = entitlementDescriptor.subscriberId;
			_subscriberType = entitlementDescriptor.subscriberType;
			_duration = entitlementDescriptor.duration;
			_timeStamp = entitlementDescriptor.timeStamp;
			_accessTicket = entitlementDescriptor.accessTicket;
			_signature = entitlementDescriptor.signature;
			_signingKeyId = entitlementDescriptor.signingKeyId;
			this.setSources(entitlementDescriptor.sources);
		}
		else
		{
			// If we were constructed with a null descriptor, do not expect postConstruct to be called.
			_hasPostConstructed = true;
		}
	}
	
	public boolean isEntitlement()
	{
		return _accessTicket != null;
	}
	
	/**
	 * A null or empty list is stored as null, and getSources turns that back into an empty list;
	 * any source that itself contains a comma comes back split into two entries.
	 */
	public void setSources(List<String> sources)
	{
		_writeLock.lock();
		
		try
		{
			if (sources != null && !sources.isEmpty())
			{
				_sources = Joiner.on(',').join(sources);
			}
			else
			{
				_sources = null;
			}
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	public String getProductId()
	{
		_readLock.lock();
		
		try
		{
			return _productId;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public String getSubscriberId()
	{
		_readLock.lock();
		
		try
		{
			return _subscriberId;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getSubscriberType()
	{
		_readLock.lock();
		
		try
		{
			return _subscriberType;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getAccessTicket()
	{
		_readLock.lock();
		
		try
		{
			return _accessTicket;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getSignature()
	{
		_readLock.lock();
		
		try
		{
			return _signature;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getSigningKeyId()
	{
		_readLock.lock();
		
		try
		{
			return _signingKeyId;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Returns a new list on each call, so changing it does not change the entitlement.
	 */
	public List<String> getSources()
	{
		_readLock.lock();
		
		try
		{
			if (_sources != null)
			{
				return Lists.newArrayList(Splitter.on(',').split(_sources));
			}
			return new ArrayList<String>();
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	@Override
	public String toString()
	{
		// Returns the access ticket, which is null when the object has none.
		return this._accessTicket;
	}
	
	@Override
	public int hashCode()
	{
		// Hash code and equals both use only productId and access ticket, which keeps them
		// consistent.
		return Objects.hashCode(this._productId, this._accessTicket);
	}
	
	@Override
	public boolean equals(Object other)
	{
		boolean isEqual = false;
		
		if (other instanceof Entitlement)
		{
			Entitlement otherEntitlement = (Entitlement)other;
			
			if (Objects.equal(this._productId, otherEntitlement._productId) &&
				Objects.equal(this._accessTicket, otherEntitlement._accessTicket))
			{
				isEqual = true;
			}
		}
		
		return isEqual;
	}
	
	public boolean isExpired()
	{
		_readLock.lock();
		
		try
		{
			// Both fields are read as milliseconds: with timestamp 1000 and duration 500, the
			// entitlement is expired at 1600 (600 > 500) but not yet at 1500.
			return (System.currentTimeMillis() - this._timeStamp) > this._duration;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	@Override
	public void postConstruct()
	{
		// The flag is only set when an access ticket exists, so an object without one keeps
		// reporting that it should be post-constructed.
		if (this.isEntitlement())
		{
			_hasPostConstructed = true;
			
			try
			{
				((ModelObjectCache)getDao().getObjectCache()).silentPut(Entitlement.class, this._productId, this);
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Entitlement to the ModelObjectCache");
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
	{
		if (this.isEntitlement())
		{
			// The read lock stops setSources from changing fields while the row is written, yet
			// still lets other readers in.
			_readLock.lock();
			
			try
			{
				synchronized (this._persistenceLock)
				{
					try
					{
						// Database errors are logged and swallowed, so callers can't tell whether
						// the write succeeded.
						getDao().createOrUpdate(this);
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist entitlement to database");
					}
				}
			}
			finally
			{
				_readLock.unlock();
			}
		}
	}
	
	public void unpersist()
	{
		if (this.isEntitlement())
		{
			// The write lock blocks all readers while the row is deleted.
			_writeLock.lock();
			
			try
			{
				synchronized (this._persistenceLock)
				{
					try
					{
						getDao().delete(this);
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove entitlement from database");
					}
				}
			}
			finally
			{
				_writeLock.unlock();
			}
		}
	}
}
