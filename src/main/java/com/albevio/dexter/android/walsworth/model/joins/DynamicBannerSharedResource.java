/*
 * Stores dynamic-banner shared resources in their own table, with a DAO and lock kept apart from
 * other classes. The inherited flags and read lock still decide when persist writes.
 */
package com.albevio.dexter.android.walsworth.model.joins;

import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.vo.Resource;
import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import javax.inject.Inject;

@DatabaseTable
public class DynamicBannerSharedResource extends DynamicContentSharedResource {

	@Inject
	static PersistenceManager _persistenceManager;
	static Dao<DynamicBannerSharedResource, Integer> _dao = null;

	/**
	 * Builds the DAO on first call through the statically injected PersistenceManager, then reuses
	 * it.
	 */
	public static Dao<DynamicBannerSharedResource, Integer> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(DynamicBannerSharedResource.class, Integer.class);
		}

		return _dao;
	}

	public static final Object DATABASE_LOCK = new Object();

	DynamicBannerSharedResource() {
		super();
		// Framework requires empty constructor.
	}

	public DynamicBannerSharedResource(DynamicBanner dynamicBanner, Resource resource, UnversionedReference<SharedResource> sharedResource) {
		super(dynamicBanner, resource, sharedResource);
	}

	/**
	 * RuntimeException is caught too, so any failed write resets _persisted and a later call
	 * retries. An element marked unpersisted is never written.
	 */
	@Override
	public void persist() throws SQLException {
		this._readLock.lock();

		try {
			if(!this._persisted.getAndSet(true) && !this._unpersisted.get()) {
				synchronized(DATABASE_LOCK) {
					try {
						getDao().createOrUpdate(this);
					}
					catch(SQLException | RuntimeException e) {
						this._persisted.set(false);
						throw e;
					}
				}
			}
		}
		finally {
			this._readLock.unlock();
		}
	}

}
