/*
 * Builds the app's operations, mostly with one sequence: construct the operation, have the
 * application ObjectGraph fill its @Inject fields, call postConstruct, then call setOwner with the
 * model object the operation belongs to. Helpers held in this class's injected fields are also
 * passed straight into some operation constructors. A few operations receive the factory itself,
 * giving them access to the other create methods. OperationFactory$$InjectAdapter sets the fields
 * only after the empty constructor returns, so no create method can be used before injection
 * finishes. createDownloadAndParseArticlesJsonOperation is the one method that stops after
 * injection.
 */
package com.albevio.dexter.android.walsworth.operation;

import com.albevio.dexter.android.walsworth.analytics.CollectionEvents;
import com.albevio.dexter.android.walsworth.analytics.SearchEvents;
import com.albevio.dexter.android.walsworth.articlemodel.parser.ArticleXmlReader;
import com.albevio.dexter.android.walsworth.articlemodel.parser.DynamicContentManifestXmlReader;
import com.albevio.dexter.android.walsworth.articlemodel.parser.FolioXmlReader;
import com.albevio.dexter.android.walsworth.articlemodel.parser.ManifestJsonReader;
import com.albevio.dexter.android.walsworth.auth.AuthenticationModel;
import com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewUtils;
import com.albevio.dexter.android.walsworth.collectionview.controller.LoadAtTarget;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadManager;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Card;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.Entity;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.Layout;
import com.albevio.dexter.android.walsworth.model.Publication;
import com.albevio.dexter.android.walsworth.model.Purgeable;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.model.vo.CollectionDescriptor;
import com.albevio.dexter.android.walsworth.operation.FileListDownloadOperation.DownloadTaskProgressListener;
import com.albevio.dexter.android.walsworth.operation.collection.CollectionElementsDownloadOperationBucket;
import com.albevio.dexter.android.walsworth.operation.collection.CollectionLoadElementsOperation;
import com.albevio.dexter.android.walsworth.operation.collection.CollectionLoadMoreElementsOperation;
import com.albevio.dexter.android.walsworth.operation.collection.CollectionShellInPlaceUpdateOperation;
import com.albevio.dexter.android.walsworth.operation.download.DynamicContentDownloadAndParseOperation;
import com.albevio.dexter.android.walsworth.operation.download.DynamicContentDownloadAndParseOperationBucket;
import com.albevio.dexter.android.walsworth.operation.download.DynamicContentDownloadAndParseOperationList;
import com.albevio.dexter.android.walsworth.operation.download.DynamicContentUpdateAndDownloadOperationList;
import com.albevio.dexter.android.walsworth.operation.download.DynamicContentUpdateOperationList;
import com.albevio.dexter.android.walsworth.operation.download.ManifestJsonDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.download.ManifestJsonParseOperation;
import com.albevio.dexter.android.walsworth.operation.download.ManifestXmlDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.download.ManifestXmlParseOperation;
import com.albevio.dexter.android.walsworth.operation.download.RefreshProductIdsOperation;
import com.albevio.dexter.android.walsworth.operation.download.SetSharedResourcesOperation;
import com.albevio.dexter.android.walsworth.operation.download.SharedResourceDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.download.SharedResourceDownloadOperationList;
import com.albevio.dexter.android.walsworth.operation.download.SharedResourceJsonDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.download.SharedResourceJsonParseOperation;
import com.albevio.dexter.android.walsworth.operation.download.SharedResourcesDownloadOperationBucket;
import com.albevio.dexter.android.walsworth.operation.download.SharedResourcesDownloadOperationList;
import com.albevio.dexter.android.walsworth.operation.pinning.ClearPinFlagsOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.PinCollectionArticlesOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.PinCollectionBrowsePageOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.PinCollectionDynamicBannersOperationList;
import com.albevio.dexter.android.walsworth.operation.pinning.PinCollectionOperationList;
import com.albevio.dexter.android.walsworth.operation.pinning.PinCollectionPagedChunksOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.SetPinInProgressOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.SetPinnedOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.SetPinnedWithErrorOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.UnpinCollectionOperation;
import com.albevio.dexter.android.walsworth.operation.pinning.UnpinCollectionOperationList;
import com.albevio.dexter.android.walsworth.operation.prefetch.PrefetchCardOperationList;
import com.albevio.dexter.android.walsworth.operation.purge.AbstractPurgeOperation;
import com.albevio.dexter.android.walsworth.operation.purge.CollectionPurgeOperation;
import com.albevio.dexter.android.walsworth.operation.purge.DynamicContentPurgeOperation;
import com.albevio.dexter.android.walsworth.operation.purge.SharedResourcePurgeOperation;
import com.albevio.dexter.android.walsworth.operation.purge.UpdateAccessedTimeOperation;
import com.albevio.dexter.android.walsworth.operation.refresh.CollectionRefreshOperation;
import com.albevio.dexter.android.walsworth.operation.refresh.EntityRefreshOperation;
import com.albevio.dexter.android.walsworth.operation.refresh.LayoutRefreshOperation;
import com.albevio.dexter.android.walsworth.operation.refresh.SearchRefreshOperation;
import com.albevio.dexter.android.walsworth.operation.update.CollectionSharedResourceUpdateCheckOperation;
import com.albevio.dexter.android.walsworth.operation.update.CollectionSharedResourceUpdateCheckOperationBucket;
import com.albevio.dexter.android.walsworth.operation.update.CollectionUpdateCheckOperation;
import com.albevio.dexter.android.walsworth.operation.update.CollectionVisibilityCheckOperation;
import com.albevio.dexter.android.walsworth.operation.update.EntityUpdateCheckOperation;
import com.albevio.dexter.android.walsworth.operation.update.PublicationUpdateCheckOperation;
import com.albevio.dexter.android.walsworth.operation.update.SharedResourceUpdateCheckOperation;
import com.albevio.dexter.android.walsworth.purchasing.PurchasingService;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.DownloadAndParseArticlesJsonOperation;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;
import com.albevio.dexter.android.walsworth.utils.FileUtils;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.StreamFactory;

import dagger.ObjectGraph;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationFactory {

	@Inject ObjectGraph _applicationGraph;
	/**
	 * These helpers are passed into operation constructors by several methods below. They stay
	 * null until the adapter injects them.
	 */
	@Inject DpsDownloadManager _downloadManager;
	@Inject ThreadUtils _threadUtils;
	@Inject FileUtils _fileUtils;
    @Inject DeviceUtils _deviceUtils;
	@Inject StreamFactory _streamFactory;
	@Inject ArticleXmlReader _articleXmlReader;
	@Inject FolioXmlReader _folioXmlReader;
    @Inject DynamicContentManifestXmlReader _manifestXmlReader;
    @Inject ManifestJsonReader _manifestJsonReader;
    @Inject BackgroundExecutor _executor;
	@Inject SettingsService _settingsService;
    @Inject DatabaseUtils _databaseUtils;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject SignalFactory _signalFactory;
    @Inject SearchEvents _searchEvents;
    @Inject CollectionEvents _collectionEvents;
    @Inject SharedResourceUtils _sharedResourceUtils;
	
	/**
	 * The constructor does nothing because Dagger sets the fields afterwards. A factory created
	 * with new and never injected has a null graph, and its first create call throws
	 * NullPointerException.
	 */
	@Inject 
	public OperationFactory() {
	}
	
	/**
	 * The credentials go to the constructor and the authentication model becomes the owner, using
	 * the one-argument form of setOwner.
	 */
	public SignInOperation createSignIn(AuthenticationModel authenticationModel, String username, String password) {
		SignInOperation signInOp = new SignInOperation(username, password);
		// Injection comes before postConstruct here and in every method that calls it, so
		// postConstruct runs on an operation whose injected fields are already set.
		_applicationGraph.inject(signInOp);
		signInOp.postConstruct();
		signInOp.setOwner(authenticationModel);
		return signInOp;
	}
	
	/**
	 * Uses the same sequence as sign-in, with no constructor arguments; the authentication model
	 * is only the owner.
	 */
	public SignOutOperation createSignOut(AuthenticationModel authenticationModel) {
		SignOutOperation signOutOp = new SignOutOperation();
		_applicationGraph.inject(signOutOp);
		signOutOp.postConstruct();
		signOutOp.setOwner(authenticationModel);
		return signOutOp;
	}
	
	/**
	 * The file, database, stream and XML-manifest helpers come in through the constructor rather
	 * than by injection. The operation is owned by the dynamic content it receives.
	 */
	public ManifestXmlParseOperation createManifestXmlParse(DynamicContent dynamicContent) {
		ManifestXmlParseOperation manifestXmlParseOp = new ManifestXmlParseOperation(dynamicContent, _fileUtils, _databaseUtils, _streamFactory, _manifestXmlReader);
		_applicationGraph.inject(manifestXmlParseOp);
		manifestXmlParseOp.postConstruct();
		// Most single operations here pass true as the second setOwner argument, while lists and
		// buckets mostly use the one-argument form.
		manifestXmlParseOp.setOwner(dynamicContent, true);
		return manifestXmlParseOp;
	}

    /**
     * Declares IOException, so callers must handle it. The download manager, thread helper and
     * settings service come in through the constructor, the same three helpers the JSON manifest
     * download receives.
     */
    public ManifestXmlDownloadOperation createManifestXmlDownload(DynamicContent dynamicContent, Collection parentCollection) throws IOException {
        ManifestXmlDownloadOperation manifestXmlDownloadOp = new ManifestXmlDownloadOperation(dynamicContent, parentCollection, _downloadManager, _threadUtils, _settingsService);
        _applicationGraph.inject(manifestXmlDownloadOp);
        manifestXmlDownloadOp.postConstruct();
        manifestXmlDownloadOp.setOwner(dynamicContent, true);
        return manifestXmlDownloadOp;
    }
	
	/**
	 * Has the widest constructor in this class: the download, thread, settings, file and stream
	 * helpers, both XML readers, the article-view helper and the caller's progress listener. The
	 * dynamic content, not the parent collection, becomes the owner. Declares IOException.
	 */
	public DynamicContentDownloadAndParseOperation createDynamicContentDownloadAndParse(DynamicContent dynamicContent, Collection parentCollection, DownloadTaskProgressListener downloadTaskProgressListener) throws IOException {
		DynamicContentDownloadAndParseOperation downloadAndParseOp = new DynamicContentDownloadAndParseOperation(dynamicContent, parentCollection, downloadTaskProgressListener, _downloadManager, _threadUtils, _settingsService, _fileUtils, _streamFactory, _articleXmlReader, _folioXmlReader, _articleViewUtils);
		_applicationGraph.inject(downloadAndParseOp);
		downloadAndParseOp.postConstruct();
		downloadAndParseOp.setOwner(dynamicContent, true);
		return downloadAndParseOp;
	}

    /**
     * Accepts an entity of any type parameter; that same entity is the owner.
     */
    public EntityRefreshOperation createEntityRefreshOperation(Entity<?> entity) {
        EntityRefreshOperation entityRefreshOp = new EntityRefreshOperation(entity);
        _applicationGraph.inject(entityRefreshOp);
        entityRefreshOp.postConstruct();
        entityRefreshOp.setOwner(entity, true);
        return entityRefreshOp;
    }

    /**
     * The collection being passed in is both the constructor argument and the owner.
     */
    public CollectionRefreshOperation createCollectionRefreshOperation(Collection collection) {
        CollectionRefreshOperation collectionRefreshOp = new CollectionRefreshOperation(collection);
        _applicationGraph.inject(collectionRefreshOp);
        collectionRefreshOp.postConstruct();
        collectionRefreshOp.setOwner(collection, true);
        return collectionRefreshOp;
    }

    /**
     * Unlike the plain collection refresh, this operation receives the search and collection
     * analytics event objects through its constructor.
     */
    public SearchRefreshOperation createSearchRefreshOperation(Collection collection) {
        SearchRefreshOperation searchRefreshOperation = new SearchRefreshOperation(collection, _searchEvents, _collectionEvents);
        _applicationGraph.inject(searchRefreshOperation);
        searchRefreshOperation.postConstruct();
        searchRefreshOperation.setOwner(collection, true);
        return searchRefreshOperation;
    }

    /**
     * The layout passed in is both the constructor argument and the owner.
     */
    public LayoutRefreshOperation createLayoutRefreshOperation(Layout layout) {
        LayoutRefreshOperation layoutRefreshOp = new LayoutRefreshOperation(layout);
        _applicationGraph.inject(layoutRefreshOp);
        layoutRefreshOp.postConstruct();
        layoutRefreshOp.setOwner(layout, true);
        return layoutRefreshOp;
    }

    /**
     * Works from an unversioned reference rather than a loaded entity, and that reference is also
     * the owner.
     */
    public EntityUpdateCheckOperation createEntityUpdateCheckOperation(UnversionedReference<?> entityReference) {
        EntityUpdateCheckOperation entityUpdateCheckOp = new EntityUpdateCheckOperation(entityReference);
        _applicationGraph.inject(entityUpdateCheckOp);
        entityUpdateCheckOp.postConstruct();
        entityUpdateCheckOp.setOwner(entityReference, true);
        return entityUpdateCheckOp;
    }
	
	/**
	 * Has the same shape as the generic entity check, but is typed to publication references.
	 */
	public PublicationUpdateCheckOperation createPublicationUpdateCheckOperation(UnversionedReference<Publication> ref) {
		PublicationUpdateCheckOperation publicationUpdateCheckOp = new PublicationUpdateCheckOperation(ref);
		_applicationGraph.inject(publicationUpdateCheckOp);
		publicationUpdateCheckOp.postConstruct();
		publicationUpdateCheckOp.setOwner(ref, true);
		return publicationUpdateCheckOp;
	}
	
	/**
	 * Both flags go straight to the operation; this factory does not read them.
	 */
	public CollectionUpdateCheckOperation createCollectionUpdateCheckOperation(UnversionedReference<FilteredCollection> ref, boolean isTopLevelCollection, boolean requestVisibilityCarefully) {
		CollectionUpdateCheckOperation collectionUpdateCheckOp = new CollectionUpdateCheckOperation(ref, isTopLevelCollection, requestVisibilityCarefully);
		_applicationGraph.inject(collectionUpdateCheckOp);
		collectionUpdateCheckOp.postConstruct();
		collectionUpdateCheckOp.setOwner(ref, true);
		return collectionUpdateCheckOp;
	}
	
	/**
	 * The collection reference is the owner, as in the update check above.
	 */
	public CollectionVisibilityCheckOperation createCollectionVisibilityCheckOperation(UnversionedReference<FilteredCollection> ref) {
		CollectionVisibilityCheckOperation collectionVisibilityCheckOp = new CollectionVisibilityCheckOperation(ref);
		_applicationGraph.inject(collectionVisibilityCheckOp);
		collectionVisibilityCheckOp.postConstruct();
		collectionVisibilityCheckOp.setOwner(ref, true);
		return collectionVisibilityCheckOp;
	}

	/**
	 * The descriptor goes only to the constructor; the collection alone becomes the owner.
	 */
	public CollectionShellInPlaceUpdateOperation createCollectionShellInPlaceUpdateOperation(Collection collection, CollectionDescriptor collectionDescriptor) {
		CollectionShellInPlaceUpdateOperation collectionShellInPlaceUpdateOperation = new CollectionShellInPlaceUpdateOperation(collection, collectionDescriptor);
        _applicationGraph.inject(collectionShellInPlaceUpdateOperation);
        collectionShellInPlaceUpdateOperation.postConstruct();
        collectionShellInPlaceUpdateOperation.setOwner(collection, true);
        return collectionShellInPlaceUpdateOperation;
}

    /**
     * The owner is the paged chunk, not a collection. The load-more option is passed through
     * unchanged.
     */
    public CollectionLoadMoreElementsOperation createCollectionLoadMoreElementsOperation(ISignalingPagedChunk elements, ISignalingPagedChunk.LoadMoreOption option) {
        CollectionLoadMoreElementsOperation collectionLoadMoreElementsOperation = new CollectionLoadMoreElementsOperation(elements, option);
        _applicationGraph.inject(collectionLoadMoreElementsOperation);
        collectionLoadMoreElementsOperation.postConstruct();
        collectionLoadMoreElementsOperation.setOwner(elements, true);
        return collectionLoadMoreElementsOperation;
}

    /**
     * The collection is the owner; loadAtTarget is passed through unchanged.
     */
    public CollectionLoadElementsOperation createCollectionLoadElementsOperation(Collection collection, LoadAtTarget loadAtTarget) {
        CollectionLoadElementsOperation collectionLoadElementsOperation = new CollectionLoadElementsOperation(collection, loadAtTarget);
        _applicationGraph.inject(collectionLoadElementsOperation);
        collectionLoadElementsOperation.postConstruct();
        collectionLoadElementsOperation.setOwner(collection, true);
        return collectionLoadElementsOperation;
    }

    /**
     * Returned as the general OperationList type. The collection, element and prefetch flag go
     * only to the constructor, and the dynamic content becomes the owner through the one-argument
     * setOwner.
     */
    public OperationList createDynamicContentUpdateAndDownloadOperationList(Collection collection, CollectionElement element, DynamicContent dynamicContent, boolean isFromPrefetch) {
        DynamicContentUpdateAndDownloadOperationList operationList = new DynamicContentUpdateAndDownloadOperationList(collection, element, dynamicContent, isFromPrefetch);
        _applicationGraph.inject(operationList);
        operationList.postConstruct();
        operationList.setOwner(dynamicContent);

        return operationList;
    }

    /**
     * Uses the same owner rule as the list above, but takes no element or prefetch flag.
     */
    public OperationList createDynamicContentUpdateOperationList(DynamicContent dynamicContent, Collection collection) {
        DynamicContentUpdateOperationList updateOperationList = new DynamicContentUpdateOperationList(dynamicContent, collection);
        _applicationGraph.inject(updateOperationList);
        updateOperationList.postConstruct();
        updateOperationList.setOwner(dynamicContent);
        return updateOperationList;
    }

    /**
     * The constructor takes the element before the dynamic content, the reverse of this method's
     * parameter order. The result is returned as the general OperationBucket type.
     */
    public OperationBucket createDynamicContentDownloadAndParseOperationBucket(DynamicContent dynamicContent, CollectionElement element, boolean isFromPrefetch) {
        DynamicContentDownloadAndParseOperationBucket downloadAndParseOperationBucket = new DynamicContentDownloadAndParseOperationBucket(element, dynamicContent, isFromPrefetch);
        _applicationGraph.inject(downloadAndParseOperationBucket);
        downloadAndParseOperationBucket.postConstruct();
        downloadAndParseOperationBucket.setOwner(dynamicContent);
        return downloadAndParseOperationBucket;
    }

    /**
     * Receives this factory as its last constructor argument, which gives it access to the create
     * methods here; the dynamic content is the owner.
     */
    public OperationList createDynamicContentDownloadAndParseOperationList(DynamicContent dynamicContent, CollectionElement collectionElement, DownloadTaskProgressListener listener, boolean isPrefetch) {
        DynamicContentDownloadAndParseOperationList downloadAndParseOperationList = new DynamicContentDownloadAndParseOperationList(dynamicContent, collectionElement, listener, isPrefetch, this);
        _applicationGraph.inject(downloadAndParseOperationList);
        downloadAndParseOperationList.postConstruct();
        downloadAndParseOperationList.setOwner(dynamicContent);

        return downloadAndParseOperationList;
    }

    /**
     * Picks the concrete purge operation by runtime type, testing DynamicContent, then
     * SharedResource, then Collection. An object that matches more than one test is handled by the
     * first one it matches.
     */
    public AbstractPurgeOperation createPurgeOperation(Purgeable purgeable) {
        AbstractPurgeOperation purgeOperation;

        if (purgeable instanceof DynamicContent) {
            purgeOperation = new DynamicContentPurgeOperation((DynamicContent) purgeable);
        } else if (purgeable instanceof SharedResource) {
            purgeOperation = new SharedResourcePurgeOperation((SharedResource) purgeable);
        } else if (purgeable instanceof Collection) {
            // A Collection purgeable must also be a FilteredCollection, because it is cast to one
            // here.
            purgeOperation = new CollectionPurgeOperation((FilteredCollection) purgeable);
        } else {
            // The message names the simple class name. A null purgeable fails every instanceof
            // test and then throws NullPointerException from getClass, not this exception.
            throw new IllegalArgumentException("Unhandled purgeable type " + purgeable.getClass().getSimpleName());
        }

        // The shared setup runs once, after whichever branch was taken.
        _applicationGraph.inject(purgeOperation);
        purgeOperation.postConstruct();
        purgeOperation.setOwner(purgeable, true);

        return purgeOperation;
    }

    /**
     * The purgeable is both the constructor argument and the owner; lastAccessedTime is passed
     * through unchanged.
     */
    public UpdateAccessedTimeOperation createUpdateAccessedTimeOperation(Purgeable purgeable, long lastAccessedTime) {
        UpdateAccessedTimeOperation updateAccessedTimeOperation = new UpdateAccessedTimeOperation(purgeable, lastAccessedTime);
        _applicationGraph.inject(updateAccessedTimeOperation);
        updateAccessedTimeOperation.postConstruct();
        updateAccessedTimeOperation.setOwner(purgeable, true);
        return updateAccessedTimeOperation;
    }

    /**
     * Owned by the content element with true as the second setOwner argument, while the offers
     * refresh below uses the one-argument form.
     */
    public RefreshEntitlementsOperation createRefreshEntitlementsOperation(ContentElement<?> contentElement) {
        RefreshEntitlementsOperation refreshEntitlementsOperation = new RefreshEntitlementsOperation(contentElement);
        _applicationGraph.inject(refreshEntitlementsOperation);
        refreshEntitlementsOperation.postConstruct();
        refreshEntitlementsOperation.setOwner(contentElement, true);
        return refreshEntitlementsOperation;
    }

    /**
     * Takes the same content element as the entitlements refresh, which is both the constructor
     * argument and the owner.
     */
    public RefreshOffersOperation createRefreshOffersOperation(ContentElement<?> contentElement) {
        RefreshOffersOperation refreshOffersOperation = new RefreshOffersOperation(contentElement);
        _applicationGraph.inject(refreshOffersOperation);
        refreshOffersOperation.postConstruct();
        refreshOffersOperation.setOwner(contentElement);
        return refreshOffersOperation;
    }

    /**
     * The purchasing service is only the owner. The operation itself is given just the product id
     * and the activity.
     */
    public PurchaseOperation createPurchaseOperation(PurchasingService purchasingService, String productId, DpsActivity dpsActivity) {
        PurchaseOperation purchaseOperation = new PurchaseOperation(productId, dpsActivity);
        _applicationGraph.inject(purchaseOperation);
        purchaseOperation.postConstruct();
        purchaseOperation.setOwner(purchasingService);
        return purchaseOperation;
    }

    /**
     * The article passed in is both the constructor argument and the owner.
     */
    public RefreshProductIdsOperation createRefreshProductIdsOperation(Article article) {
        RefreshProductIdsOperation refreshProductIdsOperation = new RefreshProductIdsOperation(article);
        _applicationGraph.inject(refreshProductIdsOperation);
        refreshProductIdsOperation.postConstruct();
        refreshProductIdsOperation.setOwner(article, true);
        return refreshProductIdsOperation;
    }


    /**
     * Returns a SharedResourcesDownloadOperationList as the general OperationList type, owned by
     * the dynamic content; the element, listener and prefetch flag go only to the constructor.
     */
    public OperationList createDynamicContentSharedResourcesDownloadOperationList(DynamicContent dynamicContent, CollectionElement collectionElement, DownloadTaskProgressListener listener, boolean isPrefetch) {
        SharedResourcesDownloadOperationList sharedResourcesDownloadOperationList = new SharedResourcesDownloadOperationList(dynamicContent, collectionElement, listener, isPrefetch);
        _applicationGraph.inject(sharedResourcesDownloadOperationList);
        sharedResourcesDownloadOperationList.postConstruct();
        sharedResourcesDownloadOperationList.setOwner(dynamicContent);
        return sharedResourcesDownloadOperationList;
    }

    /**
     * Uses the same constructor helpers as the XML manifest download, but this method calls the
     * one-argument setOwner. Declares IOException.
     */
    public ManifestJsonDownloadOperation createManifestJsonDownloadOperation(DynamicContent dynamicContent, Collection parentCollection) throws IOException {
        ManifestJsonDownloadOperation manifestJsonDownloadOperation = new ManifestJsonDownloadOperation(dynamicContent, parentCollection, _downloadManager, _threadUtils, _settingsService);
        _applicationGraph.inject(manifestJsonDownloadOperation);
        manifestJsonDownloadOperation.postConstruct();
        manifestJsonDownloadOperation.setOwner(dynamicContent);
        return manifestJsonDownloadOperation;
    }

    /**
     * Takes the element before the dynamic content and is given the JSON manifest reader; the
     * dynamic content is the owner.
     */
    public ManifestJsonParseOperation createManifestJsonParseOperation(CollectionElement collectionElement, DynamicContent dynamicContent) {
        ManifestJsonParseOperation manifestJsonParseOperation = new ManifestJsonParseOperation(collectionElement, dynamicContent, _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(manifestJsonParseOperation);
        manifestJsonParseOperation.postConstruct();
        manifestJsonParseOperation.setOwner(dynamicContent);
        return manifestJsonParseOperation;
    }

    /**
     * The shared-resource list is handed to the constructor as received, and the dynamic content
     * is the owner.
     */
    public SharedResourcesDownloadOperationBucket createSharedResourcesDownloadOperationBucket(Collection parentCollection, DynamicContent dynamicContent, List<SharedResource> sharedResources, DownloadTaskProgressListener listener) {
        SharedResourcesDownloadOperationBucket sharedResourcesDownloadOperationBucket = new SharedResourcesDownloadOperationBucket(parentCollection, dynamicContent, sharedResources, listener);
        _applicationGraph.inject(sharedResourcesDownloadOperationBucket);
        sharedResourcesDownloadOperationBucket.postConstruct();
        sharedResourcesDownloadOperationBucket.setOwner(dynamicContent);
        return sharedResourcesDownloadOperationBucket;
    }

    /**
     * Unlike the bucket above, the owner is the single shared resource, not the dynamic content.
     */
    public SharedResourceDownloadOperationList createSharedResourceDownloadOperationList(Collection parentCollection, DynamicContent dynamicContent, SharedResource sharedResource, DownloadTaskProgressListener listener) {
        SharedResourceDownloadOperationList sharedResourceDownloadOperationList = new SharedResourceDownloadOperationList(parentCollection, dynamicContent, sharedResource, listener);
        _applicationGraph.inject(sharedResourceDownloadOperationList);
        sharedResourceDownloadOperationList.postConstruct();
        sharedResourceDownloadOperationList.setOwner(sharedResource);
        return sharedResourceDownloadOperationList;
    }

    /**
     * Adds the background executor to the usual download helpers, with the shared resource as
     * owner. Declares IOException.
     */
    public SharedResourceJsonDownloadOperation createSharedResourceJsonDownloadOperation(Collection parentCollection, DynamicContent dynamicContent, SharedResource sharedResource) throws IOException {
        SharedResourceJsonDownloadOperation op = new SharedResourceJsonDownloadOperation(parentCollection, dynamicContent, sharedResource, _downloadManager, _threadUtils, _executor, _settingsService);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(sharedResource, true);
        return op;
    }

    /**
     * Parses with the same JSON reader that the manifest parse operations use.
     */
    public SharedResourceJsonParseOperation createSharedResourceJsonParseOperation(SharedResource sharedResource) {
        SharedResourceJsonParseOperation op = new SharedResourceJsonParseOperation(sharedResource, _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(sharedResource, true);
        return op;
    }

    /**
     * Puts the download and parse helpers into one constructor: download manager, executor,
     * thread, settings, database, file, stream and JSON reader, plus the caller's progress
     * listener. Declares IOException.
     */
    public SharedResourceDownloadOperation createSharedResourceDownloadOperation(SharedResource sharedResource, DownloadTaskProgressListener downloadTaskProgressListener) throws IOException {
        SharedResourceDownloadOperation op = new SharedResourceDownloadOperation(sharedResource, downloadTaskProgressListener, _downloadManager, _executor, _threadUtils, _settingsService, _databaseUtils, _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(sharedResource, true);
        return op;
}

    /**
     * The dynamic content passed in is both the constructor argument and the owner.
     */
    public SetSharedResourcesOperation createSetSharedResourcesOperation(DynamicContent dynamicContent) {
        SetSharedResourcesOperation op = new SetSharedResourcesOperation(dynamicContent);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(dynamicContent, true);
        return op;
    }

    /**
     * The only operation in this class that receives DeviceUtils, alongside the download helpers
     * and the progress listener. Declares IOException.
     */
    public PinCollectionBrowsePageOperation createPinCollectionBrowsePageOperation(FilteredCollection collection, DownloadTaskProgressListener downloadTaskProgressListener) throws IOException {
        PinCollectionBrowsePageOperation op = new PinCollectionBrowsePageOperation(collection, downloadTaskProgressListener, _downloadManager, _executor, _threadUtils, _settingsService, _deviceUtils);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    /**
     * isPinSilent is passed through unchanged, and the collection becomes the owner through the
     * one-argument setOwner.
     */
    public PinCollectionOperationList createPinCollectionOperationList(CollectionElement collectionElement, FilteredCollection collection, boolean isPinSilent) {
        PinCollectionOperationList pinCollectionOperationList = new PinCollectionOperationList(collectionElement, collection, isPinSilent);
        _applicationGraph.inject(pinCollectionOperationList);
        pinCollectionOperationList.postConstruct();
        pinCollectionOperationList.setOwner(collection);
        return pinCollectionOperationList;
    }

    /**
     * This method and the pin-state methods that follow share one shape: the collection goes in
     * and becomes the owner with true.
     */
    public SetPinInProgressOperation createSetCollectionPinInProgressOperation(FilteredCollection collection, boolean isPinSilent) {
        SetPinInProgressOperation op = new SetPinInProgressOperation(collection, isPinSilent);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    public SetPinnedOperation createSetCollectionPinnedOperation(FilteredCollection collection) {
        SetPinnedOperation op = new SetPinnedOperation(collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    public SetPinnedWithErrorOperation createSetCollectionPinnedWithErrorOperation(FilteredCollection collection) {
        SetPinnedWithErrorOperation op = new SetPinnedWithErrorOperation(collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    public ClearPinFlagsOperation createClearPinFlagsOperation(FilteredCollection collection) {
        ClearPinFlagsOperation op = new ClearPinFlagsOperation(collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    /**
     * The only operation in this class given the signal factory through its constructor.
     */
    public PinCollectionArticlesOperation createPinCollectionArticlesOperation(CollectionElement collectionElement, FilteredCollection collection) {
        PinCollectionArticlesOperation pinCollectionArticlesOperation = new PinCollectionArticlesOperation(collectionElement, collection, _signalFactory);
        _applicationGraph.inject(pinCollectionArticlesOperation);
        pinCollectionArticlesOperation.postConstruct();
        pinCollectionArticlesOperation.setOwner(collection, true);
        return pinCollectionArticlesOperation;
    }


    /**
     * The collection is the owner through the one-argument setOwner, as in the other pinning list.
     */
    public PinCollectionDynamicBannersOperationList createPinCollectionDynamicBannersOperationList(FilteredCollection collection) {
        PinCollectionDynamicBannersOperationList pinCollectionDynamicBannersOperationList = new PinCollectionDynamicBannersOperationList(collection);
        _applicationGraph.inject(pinCollectionDynamicBannersOperationList);
        pinCollectionDynamicBannersOperationList.postConstruct();
        pinCollectionDynamicBannersOperationList.setOwner(collection);
        return pinCollectionDynamicBannersOperationList;
    }

    /**
     * The collection is both the constructor argument and the owner, with true as the second
     * setOwner argument.
     */
    public PinCollectionPagedChunksOperation createPinCollectionPagedChunksOperation(FilteredCollection collection) {
        PinCollectionPagedChunksOperation op = new PinCollectionPagedChunksOperation(collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    /**
     * The single unpin operation uses the true form of setOwner, unlike the unpin list below.
     */
    public UnpinCollectionOperation createUnpinCollectionOperation(FilteredCollection collection) {
        UnpinCollectionOperation op = new UnpinCollectionOperation(collection);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setOwner(collection, true);
        return op;
    }

    /**
     * The only method here that passes false as the second setOwner argument; isUserInitiated goes
     * only to the constructor.
     */
    public UnpinCollectionOperationList createUnpinCollectionOperationList(FilteredCollection collection, boolean isUserInitiated) {
        UnpinCollectionOperationList unpinCollectionOperationList = new UnpinCollectionOperationList(collection, isUserInitiated);
        _applicationGraph.inject(unpinCollectionOperationList);
        unpinCollectionOperationList.postConstruct();
        unpinCollectionOperationList.setOwner(collection, false);
        return unpinCollectionOperationList;
    }

    /**
     * Returned as the general OperationBucket type and owned by the collection; the element goes
     * only to the constructor.
     */
    public OperationBucket createCollectionElementsDownloadOperationBucket(CollectionElement collectionElement, FilteredCollection collection) {
        CollectionElementsDownloadOperationBucket operationBucket = new CollectionElementsDownloadOperationBucket(collectionElement, collection);
        _applicationGraph.inject(operationBucket);
        operationBucket.postConstruct();
        operationBucket.setOwner(collection);
        return operationBucket;
    }

    /**
     * Receives this factory. The owner is whatever card.getContentElement returns, not the card
     * itself; a null card throws NullPointerException at that call, after construction and
     * injection have already run.
     */
    public OperationList createPrefetchCardOperationsList(Card card) {
        PrefetchCardOperationList prefetchCardOperationList = new PrefetchCardOperationList(card, this);
        _applicationGraph.inject(prefetchCardOperationList);
        prefetchCardOperationList.postConstruct();
        prefetchCardOperationList.setOwner(card.getContentElement());
        return prefetchCardOperationList;
    }

    /**
     * Stops after injection: callers receive an operation on which neither postConstruct nor
     * setOwner has been called.
     */
    public DownloadAndParseArticlesJsonOperation createDownloadAndParseArticlesJsonOperation() {
        DownloadAndParseArticlesJsonOperation op = new DownloadAndParseArticlesJsonOperation();
        _applicationGraph.inject(op);
        return op;
    }

    /**
     * Receives this factory and the shared-resource helper; the single-operation variant below
     * gets the same two extra arguments.
     */
    public CollectionSharedResourceUpdateCheckOperationBucket createCollectionSharedResourceUpdateCheckOperationBucket(Collection collection) {
        CollectionSharedResourceUpdateCheckOperationBucket collectionSharedResourceUpdateCheckOperationBucket = new CollectionSharedResourceUpdateCheckOperationBucket(collection, this, _sharedResourceUtils);
        _applicationGraph.inject(collectionSharedResourceUpdateCheckOperationBucket);
        collectionSharedResourceUpdateCheckOperationBucket.postConstruct();
        collectionSharedResourceUpdateCheckOperationBucket.setOwner(collection);
        return collectionSharedResourceUpdateCheckOperationBucket;
    }

    /**
     * Uses the one-argument setOwner, like the bucket above, with the collection as owner.
     */
    public CollectionSharedResourceUpdateCheckOperation createCollectionSharedResourceUpdateCheckOperation(Collection collection) {
        CollectionSharedResourceUpdateCheckOperation collectionSharedResourceUpdateCheckOperation = new CollectionSharedResourceUpdateCheckOperation(collection, this, _sharedResourceUtils);
        _applicationGraph.inject(collectionSharedResourceUpdateCheckOperation);
        collectionSharedResourceUpdateCheckOperation.postConstruct();
        collectionSharedResourceUpdateCheckOperation.setOwner(collection);
        return collectionSharedResourceUpdateCheckOperation;
    }

    /**
     * Owned by the unversioned shared-resource reference; the parent collection goes only to the
     * constructor.
     */
    public SharedResourceUpdateCheckOperation createSharedResourceUpdateCheckOperation(UnversionedReference<SharedResource> unversionedSharedResource, Collection parentCollection) {
        SharedResourceUpdateCheckOperation sharedResourceUpdateCheckOperation = new SharedResourceUpdateCheckOperation(unversionedSharedResource, parentCollection);
        _applicationGraph.inject(sharedResourceUpdateCheckOperation);
        sharedResourceUpdateCheckOperation.postConstruct();
        sharedResourceUpdateCheckOperation.setOwner(unversionedSharedResource);
        return sharedResourceUpdateCheckOperation;
    }
}
