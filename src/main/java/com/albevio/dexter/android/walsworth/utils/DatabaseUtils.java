package com.albevio.dexter.android.walsworth.utils;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Banner;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.Entity;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.FilteredCollectionData;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The database queries of the model that go beyond a lookup by id, and the batch writes of
 * collection pages. Queries go through the DAOs of the model classes, so loaded rows are injected
 * and registered in the model object cache like any other. A failed query is logged and gives
 * null (single results) or an empty list.
 */
@Singleton
public class DatabaseUtils {

	private static final String ID_SEPARATOR = "::::";

	@Inject
	public DatabaseUtils() {
	}

	// -------------------------------------------------------------------------
	// Batch writes
	// -------------------------------------------------------------------------

	/**
	 * Writes the pending changes of the elements in one transaction.
	 */
	public void persistCollectionElementsInBatch(final java.util.Collection<CollectionElement> elements) {
		runCollectionElementBatch(elements, new ElementTask() {
			@Override
			public void run(CollectionElement element) throws SQLException {
				element.persist();
			}
		}, "persist");
	}

	/**
	 * Deletes the rows of the elements in one transaction.
	 */
	public void unPersistCollectionElementsInBatch(final java.util.Collection<CollectionElement> elements) {
		runCollectionElementBatch(elements, new ElementTask() {
			@Override
			public void run(CollectionElement element) throws SQLException {
				element.unpersist();
			}
		}, "unpersist");
	}

	/**
	 * Persists each content element of a page. They are of several types, and persisting some of
	 * them (filtered collections) writes to two tables under two locks, so each is written on its
	 * own rather than in one transaction that would have to wait for those locks.
	 */
	public void persistContentElementsInBatch(List<? extends ContentElement> elements) {
		for (ContentElement element : elements) {
			try {
				element.persist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content element %s", element);
			}
		}
	}

	private interface ElementTask {
		void run(CollectionElement element) throws SQLException;
	}

	private void runCollectionElementBatch(final java.util.Collection<CollectionElement> elements, final ElementTask task, String what) {
		if (elements == null || elements.isEmpty()) {
			return;
		}
		// The lock is taken before the transaction starts: each element takes it again (it is
		// reentrant), and no other writer can hold it while waiting for the database.
		synchronized (CollectionElement.DATABASE_LOCK) {
			try {
				CollectionElement.getDao().callBatchTasks(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						for (CollectionElement element : elements) {
							task.run(element);
						}
						return null;
					}
				});
			} catch (Exception e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to %s %d collection elements", what, elements.size());
			}
		}
	}

	// -------------------------------------------------------------------------
	// Latest version by name
	// -------------------------------------------------------------------------

	public Article getLatestArticleByName(String name) {
		return getLatestArticleByName(name, true);
	}

	/**
	 * The most recently published stored article with this name.
	 *
	 * @param excludeShells true to skip articles whose metadata was never loaded
	 */
	public Article getLatestArticleByName(String name, boolean excludeShells) {
		synchronized (Article.DATABASE_LOCK) {
			try {
				return getLatestByName(Article.getDao(), name, excludeShells);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load latest Article %s", name);
				return null;
			}
		}
	}

	public Collection getLatestCollectionByName(String name) {
		synchronized (Collection.DATABASE_LOCK) {
			try {
				return getLatestByName(Collection.getDao(), name, true);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load latest Collection %s", name);
				return null;
			}
		}
	}

	public Banner getLatestBannerByName(String name) {
		synchronized (Banner.DATABASE_LOCK) {
			try {
				return getLatestByName(Banner.getDao(), name, true);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load latest Banner %s", name);
				return null;
			}
		}
	}

	public DynamicBanner getLatestDynamicBannerByName(String name) {
		synchronized (DynamicBanner.DATABASE_LOCK) {
			try {
				return getLatestByName(DynamicBanner.getDao(), name, true);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load latest DynamicBanner %s", name);
				return null;
			}
		}
	}

	private static <T extends Entity> T getLatestByName(Dao<T, String> dao, String name, boolean excludeShells) throws SQLException {
		if (name == null) {
			return null;
		}
		QueryBuilder<T, String> queryBuilder = dao.queryBuilder();
		queryBuilder.orderBy("published", false);
		Where<T, String> where = queryBuilder.where().eq("name", new SelectArg(SqlType.STRING, name));
		if (excludeShells) {
			where.and().eq("isShell", false);
		}
		return queryBuilder.queryForFirst();
	}

	// -------------------------------------------------------------------------
	// Collections
	// -------------------------------------------------------------------------

	/**
	 * The collection stored under the id: a FilteredCollection for a "FilteredCollection::::" id,
	 * a Collection for a "Collection::::" id.
	 */
	public Collection getCollection(String id) {
		if (id == null || !id.contains(ID_SEPARATOR)) {
			return null;
		}
		try {
			ContentElement<?> element = ContentElement.queryById(id, id.substring(0, id.indexOf(ID_SEPARATOR)));
			return element instanceof Collection ? (Collection) element : null;
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load Collection %s", id);
			return null;
		}
	}

	/**
	 * @param id the id of the FilteredCollection ("FilteredCollection::::selfHref::::hash")
	 */
	public FilteredCollection getFilteredCollection(String id) {
		if (id == null) {
			return null;
		}
		try {
			return (FilteredCollection) ContentElement.queryById(id, "FilteredCollection");
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load FilteredCollection %s", id);
			return null;
		}
	}

	/**
	 * The FilteredCollections whose pin state is anything but the given one, ordered by a column
	 * of their stored data (for example "lastAccessedTime").
	 *
	 * @param entityId when not null, only the versions of this collection
	 */
	public List<FilteredCollection> getCollectionsWithoutPinState(FilteredCollection.PinState pinState, String orderBy,
			String entityId, boolean ascending) {
		List<FilteredCollectionData> rows;
		synchronized (FilteredCollectionData.DATABASE_LOCK) {
			try {
				QueryBuilder<FilteredCollectionData, String> queryBuilder = FilteredCollectionData.getDao().queryBuilder();
				queryBuilder.orderBy(orderBy, ascending).where().ne("pinState", pinState.mask);
				rows = queryBuilder.query();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load collections without pin state %s", pinState);
				return new ArrayList<FilteredCollection>();
			}
		}
		List<FilteredCollection> collections = toFilteredCollections(rows);
		if (entityId != null) {
			for (int i = collections.size() - 1; i >= 0; i--) {
				if (!entityId.equals(collections.get(i).getEntityId())) {
					collections.remove(i);
				}
			}
		}
		return collections;
	}

	/**
	 * FilteredCollections with something downloaded and no purge in progress.
	 */
	public List<FilteredCollection> getPurgeableCollections(String orderBy, boolean ascending) {
		return getFilteredCollectionsByDownloadFlags(orderBy, ascending, false);
	}

	/**
	 * FilteredCollections whose purge was started but not finished.
	 */
	public List<FilteredCollection> getPurgeInProgressCollections(String orderBy, boolean ascending) {
		return getFilteredCollectionsByDownloadFlags(orderBy, ascending, true);
	}

	private List<FilteredCollection> getFilteredCollectionsByDownloadFlags(String orderBy, boolean ascending, boolean purgeInProgress) {
		List<FilteredCollectionData> rows;
		synchronized (FilteredCollectionData.DATABASE_LOCK) {
			try {
				rows = queryByDownloadFlags(FilteredCollectionData.getDao(), orderBy, ascending,
						FilteredCollection.DownloadPart.PURGE_IN_PROGRESS.mask, purgeInProgress);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load purgeable collections");
				return new ArrayList<FilteredCollection>();
			}
		}
		return toFilteredCollections(rows);
	}

	/**
	 * The other stored versions of a collection: the FilteredCollections of the collections with
	 * this entity id, except the one with the given id.
	 */
	public List<FilteredCollection> getOtherVersionFilteredCollections(String entityId, String id) {
		List<FilteredCollection> result = new ArrayList<FilteredCollection>();
		if (entityId == null) {
			return result;
		}
		List<Collection> versions;
		synchronized (Collection.DATABASE_LOCK) {
			try {
				versions = Collection.getDao().queryBuilder().where().eq("entityId", new SelectArg(SqlType.STRING, entityId)).query();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load versions of Collection %s", entityId);
				return result;
			}
		}
		for (Collection version : versions) {
			List<FilteredCollectionData> rows;
			synchronized (FilteredCollectionData.DATABASE_LOCK) {
				try {
					// Filtered data ids are "FilteredCollection::::<selfHref>::::<hash>".
					String prefix = "FilteredCollection" + ID_SEPARATOR + version.getSelfHref() + ID_SEPARATOR;
					rows = FilteredCollectionData.getDao().queryBuilder().where()
							.raw("`collectionId` LIKE ? ESCAPE '\\'", new SelectArg(SqlType.STRING, escapeLike(prefix) + "%"))
							.query();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load filtered data of %s", version.getId());
					continue;
				}
			}
			for (FilteredCollectionData data : rows) {
				if (!data.getCollectionId().equals(id)) {
					result.add(version.getOrCreateFilteredCollection(data));
				}
			}
		}
		return result;
	}

	/**
	 * The elements of any collection that show this collection.
	 */
	public List<CollectionElement> getCollectionElementsWithContentElement(FilteredCollection collection) {
		if (collection.getEntityId() == null) {
			return new ArrayList<CollectionElement>();
		}
		synchronized (CollectionElement.DATABASE_LOCK) {
			try {
				// Collections are referenced by their entity id (CollectionElement.getIdentifier).
				return CollectionElement.getDao().queryBuilder().where()
						.eq("contentElementId", new SelectArg(SqlType.STRING, collection.getEntityId())).query();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionElements of %s", collection.getId());
				return new ArrayList<CollectionElement>();
			}
		}
	}

	private List<FilteredCollection> toFilteredCollections(List<FilteredCollectionData> rows) {
		List<FilteredCollection> collections = new ArrayList<FilteredCollection>();
		for (FilteredCollectionData data : rows) {
			FilteredCollection collection = getFilteredCollection(data.getCollectionId());
			if (collection != null) {
				collections.add(collection);
			}
		}
		return collections;
	}

	// -------------------------------------------------------------------------
	// Unversioned references
	// -------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	public <T extends Entity> UnversionedReference<T> getUnversionedReference(String entityId) {
		if (entityId == null) {
			return null;
		}
		synchronized (UnversionedReference.DATABASE_LOCK) {
			try {
				return (UnversionedReference<T>) UnversionedReference.getDao().queryForId(entityId);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load UnversionedReference %s", entityId);
				return null;
			}
		}
	}

	/**
	 * The references whose current version is a FilteredCollection filtered by a content
	 * visibility hash, that is, collections whose content depends on the signed-in user.
	 */
	public List<UnversionedReference> getAllUnversionedReferenceCollectionWithHash() {
		synchronized (UnversionedReference.DATABASE_LOCK) {
			try {
				return UnversionedReference.getDao().queryBuilder().where()
						.raw("`currentVersion` LIKE ? ESCAPE '\\'", new SelectArg(SqlType.STRING, escapeLike("FilteredCollection" + ID_SEPARATOR) + "%"))
						.and()
						.raw("`currentVersion` NOT LIKE ? ESCAPE '\\'", new SelectArg(SqlType.STRING, "%" + escapeLike(ID_SEPARATOR + "NO_HASH")))
						.query();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load UnversionedReferences of filtered collections");
				return new ArrayList<UnversionedReference>();
			}
		}
	}

	// -------------------------------------------------------------------------
	// Dynamic content and shared resources
	// -------------------------------------------------------------------------

	public List<Article> getPurgeableArticles(String orderBy, boolean ascending) {
		synchronized (Article.DATABASE_LOCK) {
			try {
				return queryByDownloadFlags(Article.getDao(), orderBy, ascending, DynamicContent.DownloadPart.PURGE_IN_PROGRESS.mask, false);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load purgeable articles");
				return new ArrayList<Article>();
			}
		}
	}

	public List<Article> getPurgeInProgressArticles(String orderBy, boolean ascending) {
		synchronized (Article.DATABASE_LOCK) {
			try {
				return queryByDownloadFlags(Article.getDao(), orderBy, ascending, DynamicContent.DownloadPart.PURGE_IN_PROGRESS.mask, true);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load articles with purge in progress");
				return new ArrayList<Article>();
			}
		}
	}

	public List<DynamicBanner> getPurgeableDynamicBanners(String orderBy, boolean ascending) {
		synchronized (DynamicBanner.DATABASE_LOCK) {
			try {
				return queryByDownloadFlags(DynamicBanner.getDao(), orderBy, ascending, DynamicContent.DownloadPart.PURGE_IN_PROGRESS.mask, false);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load purgeable dynamic banners");
				return new ArrayList<DynamicBanner>();
			}
		}
	}

	public List<DynamicBanner> getPurgeInProgressDynamicBanners(String orderBy, boolean ascending) {
		synchronized (DynamicBanner.DATABASE_LOCK) {
			try {
				return queryByDownloadFlags(DynamicBanner.getDao(), orderBy, ascending, DynamicContent.DownloadPart.PURGE_IN_PROGRESS.mask, true);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load dynamic banners with purge in progress");
				return new ArrayList<DynamicBanner>();
			}
		}
	}

	public List<SharedResource> getPurgeableSharedResources(String orderBy, boolean ascending) {
		synchronized (SharedResource.DATABASE_LOCK) {
			try {
				return queryByDownloadFlags(SharedResource.getDao(), orderBy, ascending, SharedResource.DownloadPart.PURGE_IN_PROGRESS.mask, false);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load purgeable shared resources");
				return new ArrayList<SharedResource>();
			}
		}
	}

	public List<SharedResource> getPurgeInProgressSharedResources(String orderBy, boolean ascending) {
		synchronized (SharedResource.DATABASE_LOCK) {
			try {
				return queryByDownloadFlags(SharedResource.getDao(), orderBy, ascending, SharedResource.DownloadPart.PURGE_IN_PROGRESS.mask, true);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load shared resources with purge in progress");
				return new ArrayList<SharedResource>();
			}
		}
	}

	/**
	 * The other stored versions (same entity id, other id) of an article or dynamic banner.
	 */
	public List<DynamicContent> getOtherVersionDynamicContent(DynamicContent dynamicContent) {
		List<DynamicContent> result = new ArrayList<DynamicContent>();
		try {
			if (dynamicContent instanceof Article) {
				synchronized (Article.DATABASE_LOCK) {
					result.addAll(queryOtherVersions(Article.getDao(), dynamicContent));
				}
			} else if (dynamicContent instanceof DynamicBanner) {
				synchronized (DynamicBanner.DATABASE_LOCK) {
					result.addAll(queryOtherVersions(DynamicBanner.getDao(), dynamicContent));
				}
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load other versions of %s", dynamicContent.getId());
		}
		return result;
	}

	public List<SharedResource> getOtherVersionSharedResources(SharedResource sharedResource) {
		synchronized (SharedResource.DATABASE_LOCK) {
			try {
				return queryOtherVersions(SharedResource.getDao(), sharedResource);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load other versions of %s", sharedResource.getId());
				return new ArrayList<SharedResource>();
			}
		}
	}

	private static <T extends Entity> List<T> queryOtherVersions(Dao<T, String> dao, Entity<?> entity) throws SQLException {
		if (entity.getEntityId() == null) {
			return new ArrayList<T>();
		}
		return dao.queryBuilder().where()
				.eq("entityId", new SelectArg(SqlType.STRING, entity.getEntityId()))
				.and().ne("id", new SelectArg(SqlType.STRING, entity.getId()))
				.query();
	}

	/**
	 * Rows with something downloaded and no purge in progress, or (purgeInProgress) rows whose
	 * purge was started and not finished. Every downloadFlags column is a bit mask with NOTHING
	 * as 0.
	 */
	private static <T> List<T> queryByDownloadFlags(Dao<T, String> dao, String orderBy, boolean ascending,
			int purgeInProgressMask, boolean purgeInProgress) throws SQLException {
		QueryBuilder<T, String> queryBuilder = dao.queryBuilder();
		queryBuilder.orderBy(orderBy, ascending);
		SelectArg mask = new SelectArg(SqlType.INTEGER, purgeInProgressMask);
		if (purgeInProgress) {
			queryBuilder.where().raw("(`downloadFlags` & ?) <> 0", mask);
		} else {
			queryBuilder.where().ne("downloadFlags", 0).and().raw("(`downloadFlags` & ?) = 0", mask);
		}
		return queryBuilder.query();
	}

	/**
	 * Escapes the LIKE wildcards (and the escape character '\') of a literal.
	 */
	private static String escapeLike(String literal) {
		return literal.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
}
