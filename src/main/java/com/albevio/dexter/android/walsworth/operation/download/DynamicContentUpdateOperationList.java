/*
 * Builds the list of refresh steps that an OperationList runs for one piece of dynamic content.
 * Each item asks the injected ArticleViewUtils whether its step is needed and, if so, returns the
 * refresh operation from the content or its parent collection. Content that is not an Article gets
 * only the metadata refresh. An Article also gets collection entitlement, product id and article
 * entitlement refreshes. _articleViewUtils must be injected before the items'
 * needsToPerformOperation methods are called, because all four read it.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewUtils;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationList;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;

import java.io.FileNotFoundException;

import javax.inject.Inject;

public class DynamicContentUpdateOperationList extends OperationList {
    /**
     * Package-private so that the injection adapter can assign it directly; it stays null until
     * injection runs.
     */
    @Inject ArticleViewUtils _articleViewUtils;

    private final Collection _collection;
    private final DynamicContent _dynamicContent;

    /**
     * The collection is only read by the Article-only items, which refresh entitlements and
     * product ids against it.
     */
    public DynamicContentUpdateOperationList(DynamicContent dynamicContent, Collection collection) {
        _collection = collection;
        _dynamicContent = dynamicContent;
    }

    /**
     * A new array of items is built on each call, and the inner classes capture the fields at that
     * moment.
     */
    @Override
    protected OperationListItem[] getItems() {

        //Adding refresh query here, as this covers both DynamicBanner and Article
        OperationListItem queryItem = new OperationListItem() {
            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
                    FileNotFoundException {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Updating article metadata for %s", _dynamicContent.getId());
                return _dynamicContent.refresh();
            }

            @Override
            public boolean needsToPerformOperation() {
                // Whether metadata is stale is decided entirely by ArticleViewUtils; when it
                // returns false, submitOperation is not needed.
                return _articleViewUtils.needsRefresh(_dynamicContent);
            }
        };

        //If not article, only refresh is needed
        if(!(_dynamicContent instanceof Article)) {
            return new OperationListItem[] { queryItem };
        }

        OperationListItem refreshCollectionMetaRequest = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // The cast holds because this item is only created after the instanceof Article
                // check has passed.
                return _articleViewUtils.needsSynchronousEntitlementRefresh(_collection, (Article) _dynamicContent);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
                    FileNotFoundException {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating collection entitlements for %s", _collection.getId());
                // Refreshes entitlements on the whole parent collection rather than on the single
                // article.
                return _collection.refreshEntitlements();
            }
        };

        OperationListItem refreshArticleProductIdsRequest = new OperationListItem() {
            // This is the only item here that overrides isFailureTerminal, returning false for the
            // product id refresh.
            @Override
            public boolean isFailureTerminal() {
                return false;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
                    FileNotFoundException {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article product ids for %s", _dynamicContent.getId());
                return ((Article)_dynamicContent).refreshProductIds();
            }

            @Override
            public boolean needsToPerformOperation() {
                // Runs only when both the collection and the content need an entitlement refresh;
                // this is the same test as the article entitlement item below, checked at its own
                // turn.
                return _articleViewUtils.needsEntitlementRefresh(_collection)
                        && _articleViewUtils.needsEntitlementRefresh(_dynamicContent);
            }
        };

        OperationListItem refreshArticleMetaRequest = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                return _articleViewUtils.needsEntitlementRefresh(_collection) && _articleViewUtils.needsEntitlementRefresh(_dynamicContent);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
                    FileNotFoundException {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article entitlements for %s", _dynamicContent.getId());
                return _dynamicContent.refreshEntitlements();
            }
        };

        // Array order is metadata query, collection entitlements, product ids, then article
        // entitlements.
        return new OperationListItem[] {queryItem, refreshCollectionMetaRequest,
                refreshArticleProductIdsRequest, refreshArticleMetaRequest};
    }

    @Override
    public String getThreadDescription() {
        // The content id names the thread, so logs and thread listings show which item is being
        // updated.
        return _dynamicContent.getId();
    }
}
