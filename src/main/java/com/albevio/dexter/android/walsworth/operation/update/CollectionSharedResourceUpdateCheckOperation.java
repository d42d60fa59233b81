/*
 * Schedules an update check for each shared resource in one collection. doWork asks
 * SharedResourceUtils for the collection's shared-resource references and walks them in order. It
 * hands each eligible reference to the inherited operation manager as a
 * SHARED_RESOURCE_UPDATE_CHECK request, together with a creator that can build the per-resource
 * check. References flagged for auto-update are logged and left out.
 */
package com.albevio.dexter.android.walsworth.operation.update;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationTaskType;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;

import java.util.Set;

public class CollectionSharedResourceUpdateCheckOperation extends
		Operation {
	
	private final Collection _collection;
	private final OperationFactory _operationFactory;
	private final SharedResourceUtils _sharedResourceUtils;
	
	public CollectionSharedResourceUpdateCheckOperation(
			final Collection collection, final OperationFactory operationFactory, final SharedResourceUtils sharedResourceUtils) {
		super(false);
		_collection = collection;
		_operationFactory = operationFactory;
		_sharedResourceUtils = sharedResourceUtils;
	}

	@Override
	protected void doWork() throws Throwable {
		// An empty set just logs a count of zero, and no checks are requested.
		final Set<UnversionedReference<SharedResource>> sharedResources = _sharedResourceUtils.getSharedResourcesInCollection(_collection);
		DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Checking for shared resource updates. Found %d shared resources in collection %s", sharedResources.size(), _collection.getId());
		for (final UnversionedReference<SharedResource> ref : sharedResources) {
			// A reference whose shouldTryAutoUpdate is true is already marked for updating, so
			// asking for a separate check would be redundant.
			if (ref.shouldTryAutoUpdate()) {
				DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource needs update. Skipping update check. %s", ref.getEntityId());
				continue;
			}
			// The reference goes in as the request key alongside the task type. The creator
			// carries the reference, collection and factory so the manager can build the operation
			// through it.
			_operationManager.requestOperation(OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK, ref, new SharedResourceUpdateCheckOperationCreator(ref, _collection, _operationFactory), false);
		}
	}

	@Override
	public String getThreadDescription() {
		// The collection id labels the thread running this operation.
		return _collection.getId();
	}
}
