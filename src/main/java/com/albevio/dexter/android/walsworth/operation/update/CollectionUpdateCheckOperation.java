/*
 * Refreshes a collection reference to its newest server version and records it as the latest.
 * doWork skips search collections. For other collections it fetches the newest descriptor and
 * settles its content visibility, either by reusing cached data or by asking the helper. It then
 * stores the edge auth token, processes dependencies for versions not yet known, and saves the new
 * filtered collection as latest. processDependencies passes the helper a flag telling whether
 * visibility data is missing.
 */
package com.albevio.dexter.android.walsworth.operation.update;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.ContentVisibilityResponse;
import com.albevio.dexter.android.walsworth.entitlement.EdgeAuthToken;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.FilteredCollectionData;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.model.vo.CollectionDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.EntityDescriptor;
import com.albevio.dexter.android.walsworth.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

public class CollectionUpdateCheckOperation extends EntityUpdateCheckOperation {
	
	/**
	 * The reference being updated; it holds both the current and the latest filtered collection.
	 */
	private UnversionedReference<FilteredCollection> _collection;
	private boolean _isTopLevelCollection;
	/**
	 * When true, the cached visibility is never reused and a fresh check is always made.
	 */
	private boolean _forceVisibilityCheck;
	
	@Inject
	CollectionDependencyHelper _helper;
	
	public CollectionUpdateCheckOperation(final UnversionedReference<FilteredCollection> collection, final boolean isTopLevelCollection, final boolean forceVisibilityCheck) {
		super(collection);
		_collection = collection;
		_isTopLevelCollection = isTopLevelCollection;
		_forceVisibilityCheck = forceVisibilityCheck;
	}
	
	@Override
	protected void doWork() throws Throwable {
		final FilteredCollection currentCollection = _collection.getCurrent();
		// Search collections are left untouched: doWork returns without fetching or persisting
		// anything.
		if (!currentCollection.isSearch()) {
			DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(currentCollection));
			DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Requested: %s", DpsLog.getName(currentCollection));
			final CollectionDescriptor desc = (CollectionDescriptor) getLatestVersion();
			DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(currentCollection));
			DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Response: %s", DpsLog.getName(currentCollection));
			// A null descriptor fails the operation through the throw in the else branch.
			if (desc != null) {
				// Cached visibility is reused only when every condition holds: no forced check,
				// the latest stored collection matches the descriptor, the visibility expiry is
				// still in the future, and neither auto-update flag is set. Any one failing
				// triggers a fresh check.
				if (!_forceVisibilityCheck && _collection.getLatest().getEdsCollection().isSame(desc) && _collection.getVisibilityExpireTimestamp() > System.currentTimeMillis() && !_collection.shouldForceAutoUpdate() && !_collection.shouldTryAutoUpdate()) {
					FilteredCollectionData previousData = _collection.getLatest().getFilteredCollectionData();
					// If the latest entity has no filtered data, the descriptor keeps whatever
					// visibility response it already had.
					if (previousData != null) {
						desc.contentVisibilityResponse = new ContentVisibilityResponse();
						desc.contentVisibilityResponse.contentVisibilityMap = previousData.getVisibilityMap();
						desc.contentVisibilityResponse.hash = previousData.getVisibilityHash();
					}
				} else {
					// The result may be null. In that case the expiry is left unchanged, so a
					// later run will not reuse the cache on the basis of this check.
					desc.contentVisibilityResponse = _helper.checkRestrictedContentVisibility(desc);
					if (desc.contentVisibilityResponse != null) 
						_collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp + desc.contentVisibilityResponse.duration);
				}
				
				//Set the edge auth token on the collection
				Collection edsCollection = currentCollection.getEdsCollection();
				edsCollection.setEdgeAuthToken(new EdgeAuthToken(
						desc.edgeAuthToken,
						desc.edgeAuthTokenTimestamp,
						desc.edgeAuthTokenDuration,
						desc.edgeAuthTokenScope));
				edsCollection.backgroundPersist();
				
				//We only process dependencies if we don't already have this version
				// of the collection.
				if (!_entityFactory.hasFilteredCollection(desc)) processDependencies(desc);
				
				final FilteredCollection latestEntity = _entityFactory.getOrCreateFilteredCollection(desc);
				latestEntity.persist();
				
				// The reference is updated only after the new entity is persisted, then marked
				// complete and persisted itself.
				_collection.setLatest(latestEntity);
				_collection.setUpdateCompleted();
				_collection.persist();
				DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(currentCollection));	
				DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Done: %s", DpsLog.getName(currentCollection));	
			}
			else {
				// Reached only when getLatestVersion returns null for a non-search collection.
				throw new Throwable("Get latest version did not produce a new descriptor.");
			}
		}
	}
	
	@Override
	protected void processDependencies(final EntityDescriptor newDesc) throws Throwable {
		final CollectionDescriptor cd = (CollectionDescriptor)newDesc;		
		// The last argument is true when there is no visibility response or it carries no map. It
		// tells the helper that visibility data is missing.
		_helper.updateDependencies((CollectionDescriptor) newDesc, _collection.getCurrent(), _isTopLevelCollection, (cd.contentVisibilityResponse == null || cd.contentVisibilityResponse.contentVisibilityMap == null));
	}

	@Override
	public String getThreadDescription() {
		// The reference's string form labels the thread running this operation.
		return _collection.toString();
	}
}
