/*
 * Persistent ORM record for an account, holding a title, permission names and a serialized list of
 * preflight publications. postConstruct registers the instance in the DAO's object cache and
 * subscribes to each publication's logo-changed signal. A logo change clears the persisted flag,
 * so the next persist or backgroundPersist writes the row again. One DAO, created through the
 * statically injected PersistenceManager, is shared by every instance, and writes are serialized
 * on DATABASE_LOCK.
 */
package com.albevio.dexter.android.walsworth.model.preflight;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.persistence.ModelObjectCache;
import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.albevio.dexter.android.walsworth.persistence.Persistent;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class MasterAccount implements Persistent, Comparable<MasterAccount> {
	@Inject static PersistenceManager _persistenceManager;
	static Dao<MasterAccount, String> _dao = null;

	public static final Object DATABASE_LOCK = new Object();

	@Inject BackgroundExecutor _executor;
	
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();
	
	private boolean _hasPostConstructed = false;
	/**
	 * Set once the current state has been written, and cleared again by the logo handler or by a
	 * failed write.
	 */
	protected final AtomicBoolean _persisted = new AtomicBoolean(false);
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
	
	/**
	 * Creates the DAO on the first call through the static PersistenceManager, which must already
	 * be injected, and returns that same DAO on later calls.
	 */
	public static Dao<MasterAccount, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(MasterAccount.class);
		}
		
		return _dao;
	}
	
    private final Signal.Handler<String> _publicationsChangedHandler = new Signal.Handler<String>() {
		@Override
		public void onDispatch(String data) {
			_persisted.set(false);
		}
    };
	
	@DatabaseField(columnName = "id", id = true)
	private String _id;
	
	@DatabaseField(columnName = "title")
	private String _title;
	
	/**
	 * Stored as a Java-serialized blob, so PreflightPublication's writeObject and readObject
	 * define the stored format of each publication.
	 */
	@DatabaseField(columnName = "permissions", dataType = DataType.SERIALIZABLE)
	private ArrayList<String> _permissions;
	
	@DatabaseField(columnName = "publications", dataType = DataType.SERIALIZABLE)
	private ArrayList<PreflightPublication> _publications;
	
	public MasterAccount() {}
	
	public MasterAccount(String id, String title, ArrayList<String> permissions, ArrayList<PreflightPublication> publications) {
		_id = id;
		_title = title;
		_permissions = permissions;
		_publications = publications;
	}
	
	public String getTitle() {
		return _title;
	}
	
	public List<String> getPermissions() {
		return _permissions;
	}
	
	public List<PreflightPublication> getPublications() {
		return _publications;
	}

	@Override
	public void postConstruct() {
		_hasPostConstructed = true;
    	
		ModelObjectCache moc = null;
		
		try {
			// A failure to reach the cache is logged and not rethrown, so the signal subscriptions
			// below still happen.
			moc = (ModelObjectCache)getDao().getObjectCache();
			
			moc.silentPut(MasterAccount.class, _id, this);
		} catch (SQLException exc) {
			DpsLog.e(DpsLogCategory.DATABASE, exc, "Failed to add an MasterAccount to the ModelObjectCache");
		}
		
		// _publications must be non-null here, or the loop throws NullPointerException.
		for (PreflightPublication pub : _publications) {
			pub.getLogoChangedSignal().add(_publicationsChangedHandler);
		}
	}

	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

	@Override
	public void persist() throws SQLException {
		_readLock.lock();
		try {
			// getAndSet marks the record as persisted before writing, so of several concurrent
			// calls only the first writes; the read lock lets those calls overlap.
			if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
				synchronized (DATABASE_LOCK) {
					try {
						getDao().createOrUpdate(this);
					} catch (SQLException exc) {
						// Resetting the flag lets a later persist retry after a failed write.
						_persisted.set(false);
						throw exc;
					}
				}
				
				DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", getClass().getSimpleName(), _id, this.hashCode());
			}
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Runs persist on the injected executor and returns at once; a SQLException is logged on that
	 * thread and not passed back to the caller.
	 */
	public void backgroundPersist() {
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					MasterAccount.this.persist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist account [%s]", MasterAccount.this);
				}
			}
		});
	}

	@Override
	public int compareTo(MasterAccount another) {
		// Orders accounts by title, ignoring case; a null title in either account throws.
		return _title.compareToIgnoreCase(another._title);
	}
}
