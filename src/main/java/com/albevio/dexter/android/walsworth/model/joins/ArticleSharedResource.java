/*
 * Join row that links an article, a resource and a shared resource, stored through ORMLite. A DAO
 * is created on first use from the injected PersistenceManager and cached in a static field, so
 * that manager must be set before the first getDao call. persist skips the write when the row is
 * already marked persisted or has been unpersisted, and it holds the inherited read lock and the
 * class-wide DATABASE_LOCK while writing.
 */
package com.albevio.dexter.android.walsworth.model.joins;

import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.vo.Resource;
import com.albevio.dexter.android.walsworth.persistence.PersistenceManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import javax.inject.Inject;

@DatabaseTable
public class ArticleSharedResource extends DynamicContentSharedResource {
    @Inject
    static PersistenceManager _persistenceManager;

    static Dao<ArticleSharedResource, Integer> _dao = null;
    public static final Object DATABASE_LOCK = new Object();

    public static Dao<ArticleSharedResource, Integer> getDao() throws SQLException {
        // Later calls reuse the cached DAO instead of asking the PersistenceManager again.
        if (_dao == null) {
            _dao = _persistenceManager.createDao(ArticleSharedResource.class, Integer.class);
        }
        return _dao;
    }

    /**
     * Package-private no-argument constructor, used by the inject adapter's get.
     */
    ArticleSharedResource() {
        super();
    }

    public ArticleSharedResource(Article article, Resource resource, UnversionedReference<SharedResource> sharedResource) {
        super(article, resource, sharedResource);
    }

    @Override
    public void persist() throws SQLException {
        // The lock is held across both the check and the write, and the finally block releases it
        // even when the write throws.
        _readLock.lock();
        try {
            // getAndSet lets only the first call write (cleared again if that write fails), and never
            // after unpersisting; writes are serialised on DATABASE_LOCK.
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                try {
                    synchronized (DATABASE_LOCK) {
                        getDao().createOrUpdate(this);
                    }
                } catch (SQLException | RuntimeException e) {
                    _persisted.set(false);
                    throw e;
                }
            }
        } finally {
            _readLock.unlock();
        }
    }
}
