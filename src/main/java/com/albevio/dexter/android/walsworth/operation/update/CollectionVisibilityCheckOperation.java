/*
 * Refreshes only the content visibility of a collection, without fetching a newer version. doWork
 * builds a descriptor from the current entity's id, self link and sideload flag, asks the
 * entitlement service for visibility of its restricted content, and records the expiry when a
 * response comes back. It then gets or creates the matching filtered collection, persists it, and
 * sets it as the reference's latest.
 */
package com.albevio.dexter.android.walsworth.operation.update;

import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.model.vo.CollectionDescriptor;

import javax.inject.Inject;

public class CollectionVisibilityCheckOperation extends EntityUpdateCheckOperation {
	
	private UnversionedReference<FilteredCollection> _collection;
	
	@Inject
	EntitlementService _entitlementService;
	
	public CollectionVisibilityCheckOperation(final UnversionedReference<FilteredCollection> collection) {
		super(collection);
		_collection = collection;
	}

	@Override
	protected void doWork() throws Throwable {
		final FilteredCollection currentEntity = _collection.getCurrent();
		// The descriptor is filled locally from the current entity rather than fetched, so the
		// collection's version stays the same and only visibility changes.
		CollectionDescriptor desc = new CollectionDescriptor();
		desc.entityId = currentEntity.getEntityId();
		desc.selfHref = currentEntity.getEdsCollection().getSelfHref();
		desc.isSideloaded = currentEntity.isSideloaded();
		desc.contentVisibilityResponse = _entitlementService.getContentVisibility(_collection.getCurrent().getRestrictedContentMetadataMap());
		// A null response leaves the stored expiry unchanged. Otherwise the expiry is timestamp
		// plus duration, for example 2000 plus 300 gives 2300.
		if (desc.contentVisibilityResponse != null) 
			_collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp + desc.contentVisibilityResponse.duration);
		
		final FilteredCollection latestEntity = _entityFactory.getOrCreateFilteredCollection(desc);
		latestEntity.persist();
		
		// The new entity is persisted before the reference points at it, and the reference is then
		// persisted too.
		_collection.setLatest(latestEntity);
		_collection.persist();
	}

	@Override
	public String getThreadDescription() {
		return _collection.toString();
	}
}
