/*
 * Central source of model objects: most methods either find a persisted entity or build a new one,
 * and every new entity is injected from the application graph before its postConstruct runs. The
 * get-or-create methods look an entity up by the key "<Type>::::" plus the descriptor's selfHref
 * while holding that type's DATABASE_LOCK. A miss, or an SQLException, falls through to creation.
 * A private per-kind monitor wraps most of these lookup-then-create sequences, and where both are
 * held the factory monitor is taken first. Slug- and name-based overloads first build shell
 * descriptors from the current segment and project id, and the class also makes join objects,
 * chunks, unversioned references and preflight accounts, and builds entity ids and versioned
 * hrefs.
 */
package com.albevio.dexter.android.walsworth.model.factory;

import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.Entitlement;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementDescriptor;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Banner;
import com.albevio.dexter.android.walsworth.model.CardTemplate;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.CollectionChunks;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.model.Entity;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.FilteredCollectionChunks;
import com.albevio.dexter.android.walsworth.model.FilteredCollectionData;
import com.albevio.dexter.android.walsworth.model.Layout;
import com.albevio.dexter.android.walsworth.model.PagedChunk;
import com.albevio.dexter.android.walsworth.model.Publication;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.enums.EntityType;
import com.albevio.dexter.android.walsworth.model.joins.ArticleSharedResource;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.DynamicBannerSharedResource;
import com.albevio.dexter.android.walsworth.model.joins.LayoutCardTemplate;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.model.preflight.MasterAccount;
import com.albevio.dexter.android.walsworth.model.preflight.PreflightPublication;
import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.BannerDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.CardTemplateDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.CollectionDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.DynamicBannerDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.ElementsDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.EntityDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.LayoutDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.LinkDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.PublicationDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.Resource;
import com.albevio.dexter.android.walsworth.model.vo.SharedResourceDescriptor;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.collection.CollectionShellInPlaceUpdateOperation;
import com.albevio.dexter.android.walsworth.operation.refresh.EntityRefreshOperation;
import com.albevio.dexter.android.walsworth.operation.update.EntityUpdateCheckOperation;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;

import dagger.ObjectGraph;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EntityFactory
{
	/**
	 * Graph used to inject every object this factory builds. It is set by the injection adapter
	 * after construction, so no creation method works on a factory made with plain new.
	 */
	@Inject
	ObjectGraph _applicationGraph;
	
	@Inject
	OperationFactory _operationFactory;

	@Inject
	SettingsService _settingsService;

	@Inject
	HttpUtils _httpUtils;

	/**
	 * One monitor per kind of object, so lookup-then-create runs one thread at a time for that
	 * kind. Java monitors are re-entrant, which lets a private create method take the same lock
	 * its public caller already holds.
	 */
	private final Object _articleLock = new Object();
	private final Object _bannerLock = new Object();
	private final Object _dynamicBannerLock = new Object();
	private final Object _cardLock = new Object();
	private final Object _layoutCardTemplateLock = new Object();
	private final Object _collectionLock = new Object();
	private final Object _filteredCollectionDataLock = new Object();
	private final Object _filteredCollectionLock = new Object();
	private final Object _collectionElementLock = new Object();
	private final Object _layoutLock = new Object();
	private final Object _publicationLock = new Object();
	private final Object _preflightMasterAccountsLock = new Object();
	private final Object _sharedResourceLock = new Object();
	private final Object _articleSharedResourceLock = new Object();
	
	@Inject
	public EntityFactory() {}

	/**
	 * Dispatches on the descriptor's runtime type, checked in the order shown. A
	 * CollectionDescriptor returns the filtered collection, not the raw Collection, and a null or
	 * unlisted descriptor type returns null.
	 */
	public Entity<?> getOrCreateEntity(EntityDescriptor entityDescriptor)
	{
		if (entityDescriptor instanceof PublicationDescriptor)
		{
			return getOrCreatePublication((PublicationDescriptor)entityDescriptor);
		}
		if (entityDescriptor instanceof ArticleDescriptor)
		{
			return getOrCreateArticle((ArticleDescriptor)entityDescriptor);
		}
		if (entityDescriptor instanceof BannerDescriptor)
		{
			return getOrCreateBanner((BannerDescriptor)entityDescriptor);
		}
		if (entityDescriptor instanceof DynamicBannerDescriptor)
		{
			return getOrCreateDynamicBanner((DynamicBannerDescriptor)entityDescriptor);
		}		
		if (entityDescriptor instanceof CollectionDescriptor) //views and searches
		{
			return getOrCreateFilteredCollection((CollectionDescriptor)entityDescriptor);
		}
		if (entityDescriptor instanceof LayoutDescriptor)
		{
			return getOrCreateLayout((LayoutDescriptor)entityDescriptor);
		}
		if (entityDescriptor instanceof CardTemplateDescriptor)
		{
			return getOrCreateCardTemplate((CardTemplateDescriptor)entityDescriptor);
		}
		return null;
	}
	
	/**
	 * Checks existence by primary key without loading the row; for example, an ArticleDescriptor
	 * with selfHref "/a" checks the id "Article::::/a". A database error is logged and reported as
	 * false, and so is any descriptor type without a branch here.
	 */
	public boolean hasEntity(EntityDescriptor entityDescriptor)
	{
		boolean hasEntity = false;
		try
		{
			if (entityDescriptor instanceof PublicationDescriptor)
			{
				synchronized(Publication.DATABASE_LOCK)
				{
					hasEntity = Publication.getDao().idExists("Publication::::" + entityDescriptor.selfHref);
				}
			}
			else if (entityDescriptor instanceof ArticleDescriptor)
			{
				synchronized(Article.DATABASE_LOCK)
				{
					hasEntity = Article.getDao().idExists("Article::::" + entityDescriptor.selfHref);
				}
			}
			else if (entityDescriptor instanceof CollectionDescriptor)
			{
				synchronized(Collection.DATABASE_LOCK)
				{
					hasEntity = Collection.getDao().idExists("Collection::::" + entityDescriptor.selfHref);
				}
			}
			else if (entityDescriptor instanceof LayoutDescriptor)
			{
				synchronized(Layout.DATABASE_LOCK)
				{
					hasEntity = Layout.getDao().idExists("Layout::::" + entityDescriptor.selfHref);
				}
			}
			else if (entityDescriptor instanceof CardTemplateDescriptor)
			{
				synchronized(CardTemplate.DATABASE_LOCK)
				{
					hasEntity = CardTemplate.getDao().idExists("CardTemplate::::" + entityDescriptor.selfHref);
				}
			}
			else if (entityDescriptor instanceof BannerDescriptor)
			{
				synchronized(Banner.DATABASE_LOCK)
				{
					hasEntity = Banner.getDao().idExists("Banner::::" + entityDescriptor.selfHref);
				}
			}			
			else if (entityDescriptor instanceof DynamicBannerDescriptor)
			{
				synchronized(DynamicBanner.DATABASE_LOCK)
				{
					hasEntity = DynamicBanner.getDao().idExists("DynamicBanner::::" + entityDescriptor.selfHref);
				}
			}
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE,
					e,
					"Failed to request Entity for the database");
		}

		return hasEntity;
	}

	/**
	 * Loads the unfiltered Collection by its key and asks it whether the variant exists.
	 * Filterable descriptors pass their content-visibility hash and others pass null. A missing
	 * collection or a query error gives false.
	 */
	public boolean hasFilteredCollection(CollectionDescriptor collectionDescriptor)
	{
		boolean hasFilteredCollection = false;
		try
		{
			synchronized(Collection.DATABASE_LOCK)
			{
				Collection unfilteredCollection = Collection.getDao().queryForId("Collection::::" + collectionDescriptor.selfHref);
				if (unfilteredCollection != null)
				{
					hasFilteredCollection = unfilteredCollection.hasFilteredCollection(collectionDescriptor.isFilterable() ? collectionDescriptor.contentVisibilityResponse.hash : null);
				}
			}
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE,
					e,
					"Failed to request Collection for the database");
		}
		return hasFilteredCollection;
	}

	/**
	 * Builds a shell descriptor whose only link is "self". For projectId "p1" the entity id
	 * becomes "urn:p1", and projectId also serves as name and publication id. No database lookup
	 * is made, so every call yields a new Publication.
	 */
	public Publication createPublication(String projectId, String href)
	{
		PublicationDescriptor shellPublicationDescriptor = new PublicationDescriptor();
		shellPublicationDescriptor.links = new HashMap<String, LinkDescriptor>();
	
		LinkDescriptor ld = new LinkDescriptor();
		ld.name = "self";
		ld.href = href;
		shellPublicationDescriptor.links.put(ld.name, ld);
				
		shellPublicationDescriptor.isShell = true;
		shellPublicationDescriptor.name = projectId;
		shellPublicationDescriptor.entityId = "urn:" + projectId;
		shellPublicationDescriptor.publicationId = projectId;
		shellPublicationDescriptor.selfHref = href;

		return createPublication(shellPublicationDescriptor);
	}

	public Publication getOrCreatePublication(PublicationDescriptor publicationDescriptor)
	{
		Publication publication = null;
		synchronized(Publication.DATABASE_LOCK)
		{
			try
			{
				// The key is "Publication::::" plus selfHref. Only Publication.DATABASE_LOCK is
				// held here, and it is released before any creation below.
				publication = Publication.getDao().queryForId("Publication::::" + publicationDescriptor.selfHref);
				
			}
			catch (SQLException e)
			{
				//If this happens there is no Publication in the database so one will be created
			}
		}
		
		if (publication == null)
		{
			publication = createPublication(publicationDescriptor);
		}
		
		return publication;
	}

	/**
	 * Creation runs under _publicationLock, which is separate from the lookup's database lock.
	 */
	private Publication createPublication(PublicationDescriptor publicationDescriptor)
	{
		synchronized(_publicationLock)
		{
			Publication newPublication = new Publication(publicationDescriptor);
			_applicationGraph.inject(newPublication);
			newPublication.postConstruct();			
			return newPublication;
		}
	}
	
	/**
	 * Makes a shell article. Its href comes from the slug and the current segment, and its entity
	 * id comes from generateEntityId, so a null slug gives a null entity id.
	 */
	private Article createArticle(final String slug)
	{
		synchronized(_articleLock)
		{
			ArticleDescriptor descriptor = new ArticleDescriptor();
			descriptor.isShell = true;		
			descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.ARTICLE, slug, _settingsService.getSegmentName());		
			descriptor.entityId = generateEntityId(EntityType.ARTICLE, slug);
			descriptor.name = slug;
			
			return createArticle(descriptor);
		}				
	}

	/**
	 * A null slug skips the lookup and goes straight to a new shell. Otherwise the key is
	 * "Article::::" plus the same href that createArticle(slug) would give a new shell.
	 */
	public Article getOrCreateArticle(String slug)
	{
		synchronized(_articleLock)
		{
			Article article = null;
			if (slug != null)
			{
				synchronized(Article.DATABASE_LOCK)
				{
					try
					{
						article = Article.getDao().queryForId("Article::::" + _httpUtils.createGetEntityHref(EntityType.ARTICLE, slug, _settingsService.getSegmentName()));
					}
					catch (SQLException e)
					{
						//If this happens there is no Article in the database so one will be created
					}
				}
			}
			
			if (article == null)
			{
				article = createArticle(slug);
			}
			
			return article;
		}
	}
	
	private Article createArticle(ArticleDescriptor articleDescriptor)
	{
		// Every creator keeps this order: construct, inject from the graph, then postConstruct.
		Article newArticle = new Article(articleDescriptor);
		_applicationGraph.inject(newArticle);
		newArticle.postConstruct();
		return newArticle;
	}	

	/**
	 * Sideloaded descriptors never consult the database and always get a new Article. Otherwise a
	 * stored article is returned as is, and the descriptor's data is not applied to it.
	 */
	public Article getOrCreateArticle(ArticleDescriptor articleDescriptor)
	{
		synchronized(_articleLock)
		{
			Article article = null;
			if (!articleDescriptor.isSideloaded)
			{
				synchronized(Article.DATABASE_LOCK)
				{
					try
					{
						article = Article.getDao().queryForId("Article::::" + articleDescriptor.selfHref);
					}
					catch (SQLException e)
					{
						//If this happens there is no Article in the database so one will be created
					}
				}
			}
			
			if (article == null)
			{
				article = createArticle(articleDescriptor);
			}
			
			return article;
		}
	}
	
	private Collection createCollection(CollectionDescriptor collectionDescriptor)
	{
		Collection newCollection = new Collection(collectionDescriptor);
		_applicationGraph.inject(newCollection);
		newCollection.postConstruct();
		return newCollection;
	}
	
	public FilteredCollection createFilteredCollection(Collection unfilteredCollection, FilteredCollectionData filteredCollectionData)
	{
		FilteredCollection newCollection = new FilteredCollection(unfilteredCollection, filteredCollectionData);
		_applicationGraph.inject(newCollection);
		newCollection.postConstruct();
		return newCollection;
	}
		
	/**
	 * Like the article lookup, except that a stored shell can be brought up to date in place
	 * before it is returned.
	 */
	public Collection getOrCreateCollection(CollectionDescriptor collectionDescriptor)
	{
		synchronized (_collectionLock)
		{
			Collection collection = null;
			if (!collectionDescriptor.isSideloaded)
			{
				synchronized(Collection.DATABASE_LOCK)
				{
					try
					{
						collection = Collection.getDao().queryForId("Collection::::" + collectionDescriptor.selfHref);
					}
					catch (SQLException e)
					{
						//If this happens there is no Collection in the database so one will be created
					}
				}
			}
	
			if (collection != null)
			{
				Operation<?> currentStateChangingOperation = collection.getCurrentStateChangingOperation();
				// The in-place update runs only when all of these hold: the stored collection and
				// the descriptor are both shells, their versions differ (compared null-safely, so
				// two nulls count as equal), and the current state-changing operation is neither a
				// refresh nor an update check. The caller blocks on waitForCompletion while
				// holding _collectionLock, so other collection lookups wait as well. Any failure
				// is logged and the stored collection is still returned.
				if (collection.isShell() && collectionDescriptor.isShell && !Objects.equals(collectionDescriptor.version, collection.getVersion()) && !(currentStateChangingOperation instanceof EntityRefreshOperation) && !(currentStateChangingOperation instanceof EntityUpdateCheckOperation))
				{
					try
					{
						CollectionShellInPlaceUpdateOperation op = _operationFactory.createCollectionShellInPlaceUpdateOperation(collection, collectionDescriptor);
						op.start();
						op.waitForCompletion();
					}
					catch (Exception e)
					{
						DpsLog.e(DpsLogCategory.OPERATIONS, e);
					}
				}
			}
			else
			{
				collection = createCollection(collectionDescriptor);
			}
			
			return collection;
		}
	}

	/**
	 * Takes _filteredCollectionLock and then _collectionLock inside getOrCreateCollection. The
	 * collection itself returns or builds the filtered variant for this descriptor.
	 */
	public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor collectionDescriptor)
	{
		synchronized (_filteredCollectionLock)
		{
			Collection collection = getOrCreateCollection(collectionDescriptor);
			return collection.getOrCreateFilteredCollection(collectionDescriptor);
		}
	}
	
	/**
	 * Wraps a view name in a shell CollectionDescriptor of type VIEW, with its href and entity id
	 * derived from the name, then resolves it like any other collection descriptor.
	 */
	public FilteredCollection getOrCreateFilteredCollection(String viewName)
	{
		CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
		collectionDescriptor.isShell = true;		
		collectionDescriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.VIEW, viewName, _settingsService.getSegmentName());		
		collectionDescriptor.entityId = generateEntityId(EntityType.VIEW, viewName);
		collectionDescriptor.name = viewName;

		return getOrCreateFilteredCollection(collectionDescriptor);
	}

	/**
	 * Always builds a new Collection without looking in the database, so each search gets its own
	 * collection object even when its selfHref matches a stored one.
	 */
	public FilteredCollection createSearch(CollectionDescriptor collectionDescriptor)
	{
		synchronized (_filteredCollectionLock)
		{
			Collection collection = createCollection(collectionDescriptor);
			return collection.getOrCreateFilteredCollection(collectionDescriptor);
		}
	}
	
	private FilteredCollectionData createFilteredCollectionData(CollectionDescriptor collectionDescriptor)
	{
		FilteredCollectionData filteredCollectionData = new FilteredCollectionData(collectionDescriptor);
		_applicationGraph.inject(filteredCollectionData);
		filteredCollectionData.postConstruct();
		return filteredCollectionData;
	}

	public FilteredCollectionData getOrCreateFilteredCollectionData(CollectionDescriptor collectionDescriptor)
	{
		synchronized (_filteredCollectionDataLock)
		{		
			FilteredCollectionData filteredCollectionData = null;
			if (!collectionDescriptor.isSideloaded)
			{
				synchronized(FilteredCollectionData.DATABASE_LOCK)
				{
					try
					{
						// Unlike the other lookups, this key comes from
						// FilteredCollection.generateId(descriptor), not from a type prefix plus
						// selfHref.
						filteredCollectionData = FilteredCollectionData.getDao().queryForId(FilteredCollection.generateId(collectionDescriptor));
					}
					catch (SQLException e)
					{
						//If this happens there is no FilteredCollectionData in the database so one will be created below
					}
				}
			}
	
			if (filteredCollectionData == null)
			{				
				filteredCollectionData = createFilteredCollectionData(collectionDescriptor);
			}
			
			return filteredCollectionData;
		}
	}
	
	private Banner createBanner(BannerDescriptor bannerDescriptor)
	{
		Banner newBanner = new Banner(bannerDescriptor);
		_applicationGraph.inject(newBanner);
		newBanner.postConstruct();
		return newBanner;
	}

	/**
	 * Has no sideload check, unlike the article and collection versions: the database is always
	 * queried first, and a stored banner is returned without the descriptor being applied.
	 */
	public Banner getOrCreateBanner(BannerDescriptor bannerDescriptor)
	{
		synchronized(_bannerLock)
		{
			Banner banner = null;
			synchronized(Banner.DATABASE_LOCK)
			{
				try
				{
					banner = Banner.getDao().queryForId("Banner::::" + bannerDescriptor.selfHref);
				}
				catch (SQLException e)
				{
					//If this happens there is no Banner in the database so one will be created
				}
			}
			
			if (banner == null)
			{
				banner = createBanner(bannerDescriptor);
			}
			
			return banner;
		}
	}
	
	/**
	 * Shell banner built from a slug in the same way as createArticle(String), using the BANNER
	 * type for both href and entity id.
	 */
	private Banner createBanner(final String slug)
	{
		synchronized(_bannerLock)
		{
			BannerDescriptor descriptor = new BannerDescriptor();
			descriptor.isShell = true;		
			descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.BANNER, slug, _settingsService.getSegmentName());		
			descriptor.entityId = generateEntityId(EntityType.BANNER, slug);
			descriptor.name = slug;

			return createBanner(descriptor);
		}				
	}
	
	/**
	 * A null slug skips the lookup. Otherwise the key uses the same href that createBanner(slug)
	 * would assign.
	 */
	public Banner getOrCreateBanner(String slug)
	{
		synchronized(_bannerLock)
		{
			Banner banner = null;
			if (slug != null)
			{
				synchronized(Banner.DATABASE_LOCK)
				{
					try
					{
						banner = Banner.getDao().queryForId("Banner::::" + _httpUtils.createGetEntityHref(EntityType.BANNER, slug, _settingsService.getSegmentName()));
					}
					catch (SQLException e)
					{
						//If this happens there is no Banner in the database so one will be created
					}
				}
			}
			
			if (banner == null)
			{
				banner = createBanner(slug);
			}
			
			return banner;
		}
	}
	
	/**
	 * Shell dynamic banner built from a slug with the DYNAMIC_BANNER type, like the article and
	 * banner versions.
	 */
	private DynamicBanner createDynamicBanner(final String slug)
	{
		synchronized(_dynamicBannerLock)
		{
			DynamicBannerDescriptor descriptor = new DynamicBannerDescriptor();
			descriptor.isShell = true;		
			descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.DYNAMIC_BANNER, slug, _settingsService.getSegmentName());
			descriptor.entityId = generateEntityId(EntityType.DYNAMIC_BANNER, slug);
			descriptor.name = slug;

			return createDynamicBanner(descriptor);
		}				
	}
	
	/**
	 * A null slug skips the lookup and produces a new shell.
	 */
	public DynamicBanner getOrCreateDynamicBanner(String slug)
	{
		synchronized(_dynamicBannerLock)
		{
			DynamicBanner dynamicBanner = null;
			if (slug != null)
			{
				synchronized(DynamicBanner.DATABASE_LOCK)
				{
					try
					{
						dynamicBanner = DynamicBanner.getDao().queryForId("DynamicBanner::::" + _httpUtils.createGetEntityHref(EntityType.DYNAMIC_BANNER, slug, _settingsService.getSegmentName()));
					}
					catch (SQLException e)
					{
						//If this happens there is no DynamicBanner in the database so one will be created
					}
				}
			}
			
			if (dynamicBanner == null)
			{
				dynamicBanner = createDynamicBanner(slug);
			}
			
			return dynamicBanner;
		}
	}
	
	private DynamicBanner createDynamicBanner(DynamicBannerDescriptor dynamicBannerDescriptor)
	{
		DynamicBanner newDynamicBanner = new DynamicBanner(dynamicBannerDescriptor);
		_applicationGraph.inject(newDynamicBanner);
		newDynamicBanner.postConstruct();
		return newDynamicBanner;
	}

	/**
	 * Sideloaded descriptors bypass the database and always yield a new DynamicBanner.
	 */
	public DynamicBanner getOrCreateDynamicBanner(DynamicBannerDescriptor dynamicBannerDescriptor)
	{
		synchronized(_dynamicBannerLock)
		{
			DynamicBanner dynamicBanner = null;
			if (!dynamicBannerDescriptor.isSideloaded)
			{
				synchronized(DynamicBanner.DATABASE_LOCK)
				{
					try
					{
						dynamicBanner = DynamicBanner.getDao().queryForId("DynamicBanner::::" + dynamicBannerDescriptor.selfHref);
					}
					catch (SQLException e)
					{
						//If this happens there is no DynamicBanner in the database so one will be created
					}
				}
			}
			
			if (dynamicBanner == null)
			{
				dynamicBanner = createDynamicBanner(dynamicBannerDescriptor);
			}
			
			return dynamicBanner;
		}
	}
	
	private Layout createLayout(LayoutDescriptor layoutDescriptor)
	{
		Layout newLayout = new Layout(layoutDescriptor);
		_applicationGraph.inject(newLayout);
		newLayout.postConstruct();
		return newLayout;
	}

	/**
	 * Always queries by "Layout::::" plus selfHref, with no sideload check. A stored layout wins
	 * over the descriptor's contents.
	 */
	public Layout getOrCreateLayout(LayoutDescriptor layoutDescriptor)
	{
		synchronized(_layoutLock)
		{
			Layout layout = null;
			synchronized(Layout.DATABASE_LOCK)
			{
				try
				{
					layout = Layout.getDao().queryForId("Layout::::" + layoutDescriptor.selfHref);
				}
				catch (SQLException e)
				{
					//If this happens there is no Layout in the database so one will be created
				}
			}
			
			if (layout == null)
			{
				layout = createLayout(layoutDescriptor);
			}
			
			return layout;
		}
	}
	
	/**
	 * A stored resource whose entityId is null gets the descriptor's entityId filled in and is
	 * saved through backgroundPersist before being returned. Stored resources that already have an
	 * id are returned unchanged.
	 */
	public SharedResource getOrCreateSharedResource(SharedResourceDescriptor sharedResourceDescriptor)
	{
		synchronized(_sharedResourceLock)
		{
			SharedResource sharedResource = null;
			synchronized(SharedResource.DATABASE_LOCK)
			{
				try
				{
					sharedResource = SharedResource.getDao().queryForId("SharedResource::::" + sharedResourceDescriptor.selfHref);
				}
				catch (SQLException e)
				{
					//If this happens there is no SharedResource in the database so one will be created
				}
			}
			if (sharedResource != null)
			{
				if (sharedResource.getEntityId() == null)
				{
					//Shared resources stored without an entityId get it filled in from the descriptor
					DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Updating entityId on shared resource that was missing an entityId. This should only happen after updating the database to version 31. %s", sharedResourceDescriptor.entityId);
					sharedResource.setEntityId(sharedResourceDescriptor.entityId);
					sharedResource.backgroundPersist();
				}
			}
			else 
			{
				sharedResource = createSharedResource(sharedResourceDescriptor);
			}
			
			return sharedResource;
		}
	}
	
	private SharedResource createSharedResource(SharedResourceDescriptor sharedResourceDescriptor)
	{
		SharedResource newSharedResource = new SharedResource(sharedResourceDescriptor);
		_applicationGraph.inject(newSharedResource);
		newSharedResource.postConstruct();
		return newSharedResource;
	}
	
	/**
	 * Always builds a new join object. There is no lookup and no lock, so repeated calls with the
	 * same arguments give separate instances.
	 */
	public ArticleSharedResource createArticleSharedResource(Article article, Resource resource, UnversionedReference<SharedResource> sharedResource)
	{
		ArticleSharedResource articleSharedResource = new ArticleSharedResource(article, resource, sharedResource);
		_applicationGraph.inject(articleSharedResource);
		articleSharedResource.postConstruct();
		return articleSharedResource;
	}

	public DynamicBannerSharedResource createDynamicBannerSharedResource(DynamicBanner dynamicBanner, Resource resource, UnversionedReference<SharedResource> sharedResource)
	{
		DynamicBannerSharedResource dynamicBannerSharedResource = new DynamicBannerSharedResource(dynamicBanner, resource, sharedResource);
		_applicationGraph.inject(dynamicBannerSharedResource);
		dynamicBannerSharedResource.postConstruct();
		return dynamicBannerSharedResource;
	}
	
	/**
	 * Passes the sort value and card template with the flag true. The sideloading variant below
	 * passes null for both and false.
	 */
	public CollectionElement createCollectionElement(Collection collection, ContentElement<?> contentElement, int chunkId, int chunkIndex, String sortValue, CardTemplate cardTemplate)
	{
		CollectionElement collectionElement = new CollectionElement(collection, contentElement, chunkId, chunkIndex, sortValue, cardTemplate, true);
		_applicationGraph.inject(collectionElement);
		collectionElement.postConstruct();
		return collectionElement;
	}

	/**
	 * This is the only creator that takes _collectionElementLock. The non-sideloading variant
	 * above takes no lock.
	 */
	public CollectionElement createCollectionElementForSideloading(Collection collection, ContentElement<?> contentElement, int chunkId, int chunkIndex)
	{
		synchronized(_collectionElementLock)
		{
			CollectionElement collectionElement = new CollectionElement(collection, contentElement, chunkId, chunkIndex, null, null, false);
			_applicationGraph.inject(collectionElement);
			collectionElement.postConstruct();
			return collectionElement;
		}
	}

	private CardTemplate createCardTemplate(CardTemplateDescriptor cardTemplateDescriptor)
	{
		CardTemplate cardTemplate = new CardTemplate(cardTemplateDescriptor);
		_applicationGraph.inject(cardTemplate);
		cardTemplate.postConstruct();
		return cardTemplate;
	}
	
	public CardTemplate getOrCreateCardTemplate(CardTemplateDescriptor cardTemplateDescriptor)
	{
		synchronized(_cardLock)
		{
			CardTemplate cardTemplate = null;
			synchronized(CardTemplate.DATABASE_LOCK)
			{
				try
				{
					// The key is "CardTemplate::::" plus selfHref. A query error counts as a miss,
					// so a new template is built.
					cardTemplate = CardTemplate.getDao().queryForId("CardTemplate::::" + cardTemplateDescriptor.selfHref);
				}
				catch (SQLException e)
				{
					//If this happens there is no CardTemplate in the database so one will be created
				}
			}
			
			if (cardTemplate == null)
			{
				cardTemplate = createCardTemplate(cardTemplateDescriptor);
			}
			
			return cardTemplate;
		}
	}
	
	private LayoutCardTemplate createLayoutCardTemplate(Layout layout, CardTemplate cardTemplate)
	{
		LayoutCardTemplate newLayoutCardTemplate = new LayoutCardTemplate(layout, cardTemplate);
		_applicationGraph.inject(newLayoutCardTemplate);
		newLayoutCardTemplate.postConstruct();
		return newLayoutCardTemplate;
	}
	
	/**
	 * Finds the join row by matching both foreign columns and takes the first match. If several
	 * rows match, the database decides which one is returned.
	 */
	public LayoutCardTemplate getOrCreateLayoutCardTemplate(Layout layout, CardTemplate cardTemplate)
	{
		synchronized(_layoutCardTemplateLock)
		{
			LayoutCardTemplate layoutCardTemplate = null;
			synchronized(LayoutCardTemplate.DATABASE_LOCK)
			{
				try
				{
					layoutCardTemplate = LayoutCardTemplate.getDao().queryBuilder().where().eq("layoutId", layout).and().eq("cardTemplateId", cardTemplate).queryForFirst();
				}
				catch (SQLException e)
				{
					//If this happens there is no LayoutCardTemplate in the database so one will be created
				}
			}
			
			if (layoutCardTemplate == null)
			{
				layoutCardTemplate = createLayoutCardTemplate(layout, cardTemplate);
			}
			
			return layoutCardTemplate;
		}
	}
	
	/**
	 * Built directly, with neither graph injection nor postConstruct; its signal factory comes
	 * from the caller instead.
	 */
	public FilteredCollectionChunks createFilteredCollectionChunks(CollectionChunks unfilteredCollectionChunks, Map<String, Boolean> visibilityMap, SignalFactory signalFactory)
	{
		return new FilteredCollectionChunks(unfilteredCollectionChunks, visibilityMap, signalFactory);
	}

	/**
	 * Chunks are injected, but postConstruct is not called on them.
	 */
	public CollectionChunks createCollectionChunks(Collection collection)
	{
		CollectionChunks chunks = new CollectionChunks(collection);
		_applicationGraph.inject(chunks);
		return chunks;
	}
	
	/**
	 * The new chunk is persisted once right after setup. Each public overload then inits it and
	 * persists it again. Persist failures are only logged, and the chunk is returned either way.
	 */
	private PagedChunk createSignalingChunk(CollectionChunks collectionChunks)
	{
		PagedChunk chunk = new PagedChunk(collectionChunks, true);
		_applicationGraph.inject(chunk);
		chunk.postConstruct();
		
		try
		{
			chunk.persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE,
					e,
					"Persist PagedChunk failed.");
		}
		return chunk;
	}
	
	/**
	 * Fills the chunk from an elements descriptor. The list-based overload below fills it from
	 * existing collection elements.
	 */
	public PagedChunk createSignalingChunk(CollectionChunks chunks, ElementsDescriptor elementsDescriptor)
	{
		PagedChunk chunk = createSignalingChunk(chunks);
		chunk.init(elementsDescriptor);
		
		try
		{
			chunk.persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE,
					e,
					"Persist PagedChunk failed.");
		}
		return chunk;
	}
	
	public PagedChunk createSignalingChunk(CollectionChunks chunks, List<CollectionElement> collectionElements)
	{
		PagedChunk chunk = createSignalingChunk(chunks);
		chunk.init(collectionElements);
		
		try
		{
			chunk.persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE,
					e,
					"Persist PagedChunk failed.");
		}
		return chunk;
	}

	/**
	 * Full creation path: the descriptor is wrapped, injected, and then postConstruct runs.
	 */
	public Entitlement createEntitlement(EntitlementDescriptor entitlementDescriptor)
	{
		Entitlement entitlement = new Entitlement(entitlementDescriptor);
		_applicationGraph.inject(entitlement);
		entitlement.postConstruct();		
		return entitlement;
	}
	
	/**
	 * Passes a null descriptor and, unlike createEntitlement, skips postConstruct.
	 */
	public Entitlement createNonEntitlement() {
		Entitlement entitlement = new Entitlement(null);
		_applicationGraph.inject(entitlement);
		return entitlement;
	}

	public <T extends Entity> UnversionedReference<T> createUnversionedReference(String entityId, T latest)
	{
		UnversionedReference<T> ref = new UnversionedReference<T>(entityId, latest);
		_applicationGraph.inject(ref);
		ref.postConstruct();
		return ref;
	}
	
	/**
	 * Returns the stored reference if one exists. Otherwise it creates one only when latest is
	 * non-null, and that happens while DATABASE_LOCK is still held. A null latest, or a query that
	 * throws, gives null.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Entity> UnversionedReference<T> getOrCreateUnversionedReference(String entityId, T latest)
	{
		synchronized(UnversionedReference.DATABASE_LOCK)
		{
			try
			{
				UnversionedReference<T> ref = (UnversionedReference<T>)UnversionedReference.getDao().queryForId(entityId);
				
				if (ref != null)
				{
					return ref;
				}
				else if (latest != null)
				{
					ref = createUnversionedReference(entityId, latest);
					return ref;
				}
			}
			catch (SQLException e)
			{
				//This is expected if an unversioned reference has not be created for the given entityId yet
			}
		}
		
		return null;
	}
	
	/**
	 * Looks up the reference by the entity's id under the lock, then updates it outside the lock.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Entity> UnversionedReference<T> getAndUpdateUnversionedReference(Entity entity)
	{
		UnversionedReference<T> ref = null;
		synchronized(UnversionedReference.DATABASE_LOCK)
		{
			try
			{
				ref = (UnversionedReference<T>)UnversionedReference.getDao().queryForId(entity.getEntityId());
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e);
			}
		}
		
		// Repoints the reference only when the versions differ (compared null-safely). When no
		// reference exists, null is returned and nothing is created.
		if (ref != null && !Objects.equals(entity.getVersion(), ref.getLatest().getVersion()))
		{
			ref.setLatest((T)entity);
			ref.update(true);
		}
		
		return ref;
	}
	
	public MasterAccount createMasterAccount(String id, String title, ArrayList<String> permissions, ArrayList<PreflightPublication> preflightPublications)
	{
		MasterAccount masterAccount = new MasterAccount(id, title, permissions, preflightPublications);
		_applicationGraph.inject(masterAccount);
		masterAccount.postConstruct();
		return masterAccount;
	}
	
	public PreflightPublication createPreflightPublication(String id, String title, String publicationName, String publicationLink, ArrayList<String> permissions)
	{
		return new PreflightPublication(id, title, publicationName, publicationLink, permissions);
	}
	
	/**
	 * Returns null rather than an empty list when the query fails. Otherwise it returns the stored
	 * accounts sorted by MasterAccount's natural order; an empty list is returned unsorted as is.
	 */
	public List<MasterAccount> getPreflightMasterAccounts()
	{
		synchronized(_preflightMasterAccountsLock)
		{
			List<MasterAccount> masterAccounts = null;
			synchronized(MasterAccount.DATABASE_LOCK)
			{
				try
				{
					masterAccounts = MasterAccount.getDao().queryForAll();
				}
				catch (SQLException e)
				{
					//If this happens there are no preflight master accounts in the database
				}
			}
			
			if (masterAccounts != null && !masterAccounts.isEmpty())
			{
				Collections.sort(masterAccounts);
			}
			
			return masterAccounts;
		}
	}

    /** Generate a versioned URI based upon an entity's ID.
     *
     * @param entityId The entity's entityId.
     * @param version The entity's version to include in the URI.
     * @return Generated URI relative to the base URI, including query parameters (such as deviceSegment)
     */
    public String generateVersionedHref(String entityId, String version)
    {
        // The id must split on ":" into exactly four parts, urn:project:type:name. For example,
        // "urn:p1:<type>:intro" with version "v2" and segment "s" fills the template as
        // "/publication/p1/<type>/intro;version=v2?deviceSegment=s". Any other part count gives
        // null, such as a name containing ":" or an empty name, whose trailing empty part split
        // drops.
        String[] stringTokens = entityId.split(":");
        String href = null;

        if (stringTokens != null && stringTokens.length == 4) {
            final String projectId = stringTokens[1];
            final EntityType type = EntityType.parse(stringTokens[2]);
            final String entityName = stringTokens[3];

            Map<String, String> vars = new HashMap<String, String>();
            vars.put("publicationId", projectId);
            // The type segment is the parsed EntityType's toEdsIdString, lower-cased, so it
            // follows the enum and not the raw id text.
            vars.put("entityType", type.toEdsIdString().toLowerCase());
            vars.put("entityName", entityName);
            vars.put("deviceSegment", _settingsService.getSegmentName());
            vars.put("version", version);

            href = _httpUtils.expandTemplates("/publication/{publicationId}/{entityType}/{entityName};version={version}?deviceSegment={deviceSegment}", vars);
            // Only VIEW hrefs get the embed-all parameter appended after template expansion.
            if (type == EntityType.VIEW) {
                href = _httpUtils.includeEmbedAllParam(href);
            }
        }

        return href;
    }

    /**
     * Produces the four-part urn that generateVersionedHref expects. A null type or name gives
     * null. Otherwise project "p1" and name "intro" give "urn:p1:<lower-cased type id>:intro",
     * using the project id from settings.
     */
    public String generateEntityId(EntityType entityType, String entityName)
	{
        String entityId = null;

        if (entityType != null && entityName != null) {
            Map<String, String> vars = new HashMap<String, String>();
            vars.put("publicationId", _settingsService.getProjectId());
            vars.put("entityType", entityType.toEdsIdString().toLowerCase());
            vars.put("entityName", entityName);

            entityId = _httpUtils.expandTemplates("urn:{publicationId}:{entityType}:{entityName}", vars);
        }

        return entityId;
	}
}
