/*
 * Refresh for search collections: it runs the collection dependency update, then rejects an empty
 * result set by tracking an empty-search event, clearing cached collection metrics and throwing a
 * ModelObjectException. A non-empty descriptor is marked as a search result and given this
 * collection's keyword and self href before the base refresh applies it.
 */
package com.albevio.dexter.android.walsworth.operation.refresh;

import com.albevio.dexter.android.walsworth.ViewerExceptionCode;
import com.albevio.dexter.android.walsworth.analytics.CollectionEvents;
import com.albevio.dexter.android.walsworth.analytics.SearchEvents;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.vo.CollectionDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.EntityDescriptor;
import com.albevio.dexter.android.walsworth.operation.exceptions.ModelObjectException;

public class SearchRefreshOperation extends CollectionRefreshOperation
{
	private final Collection _collection;
	private SearchEvents _searchEvents;
	private CollectionEvents _collectionEvents;
	public SearchRefreshOperation(Collection collection, SearchEvents searchEvents, CollectionEvents collectionEvents)
	{
		super(collection);
		_collection = collection;
		_searchEvents = searchEvents;
		_collectionEvents = collectionEvents;
	}
	
	@Override
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable
	{
		super.processDependencies(newDesc);
		CollectionDescriptor cd = (CollectionDescriptor)newDesc;
		// A total of zero or below counts as empty; the exception is thrown inside the hook, so
		// the entity is not updated or persisted.
		if(cd.elements.totalNumberOfItems <= 0) {
			_searchEvents.trackEmptySearchViewResults();
			_collectionEvents.clearCachedCollectionMetrics();
			throw new ModelObjectException(ViewerExceptionCode.SEARCH_COLLECTION_NO_RESULTS, "Elements list contain zero results", null);
		}
		((CollectionDescriptor)newDesc).isSearch = true;
		((CollectionDescriptor)newDesc).searchKeyword = _collection.getSearchKeyword();
		((CollectionDescriptor)newDesc).selfHref = _collection.getSelfHref();
	}
}
