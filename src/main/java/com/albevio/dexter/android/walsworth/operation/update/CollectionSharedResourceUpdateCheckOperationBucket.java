/*
 * Offers the same per-collection shared-resource checks as a bucket of items rather than one
 * operation. getItems builds one item per shared-resource reference in the collection. Each item
 * reports whether it needs work and, when submitted, requests and resumes a
 * SHARED_RESOURCE_UPDATE_CHECK through the inherited operation manager. The success and failure
 * hooks do nothing here, and no initial download progress is supplied.
 */
package com.albevio.dexter.android.walsworth.operation.update;

import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.operation.FileListDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.FileListDownloadProgress;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationBucket;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationTaskType;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CollectionSharedResourceUpdateCheckOperationBucket extends
		OperationBucket {

	private final Collection _collection;
	private final OperationFactory _operationFactory;
	private final SharedResourceUtils _sharedResourceUtils;

	public CollectionSharedResourceUpdateCheckOperationBucket(
			final Collection collection, final OperationFactory operationFactory, final SharedResourceUtils sharedResourceUtils) {
		_collection = collection;
		_operationFactory = operationFactory;
		_sharedResourceUtils = sharedResourceUtils;
	}

	@Override
	protected OperationBucketItem[] getItems() {
		// The set is read afresh on every getItems call, so the items reflect the collection's
		// shared resources at that moment.
		final Set<UnversionedReference<SharedResource>> sharedResources = _sharedResourceUtils.getSharedResourcesInCollection(_collection);
		final List<OperationBucketItem> items = new ArrayList<OperationBucketItem>();
	    for (final UnversionedReference<SharedResource> requiredSharedResource : sharedResources) {
		    // Each anonymous item captures its own final reference, so later submission still acts
		    // on the right resource.
		    items.add(new OperationBucketItem(){

				@Override
				public boolean needsToPerformOperation() {
					// This mirrors the skip rule in the per-collection operation: a reference
					// already flagged with shouldTryAutoUpdate does not need its own check.
					return !requiredSharedResource.shouldTryAutoUpdate();
				}

				@Override
				public Operation submitOperation(
						FileListDownloadOperation.DownloadTaskProgressListener downloadListener)
						throws Exception {
					// Unlike the plain per-collection operation, the request here passes true as
					// its last argument, and the returned operation is kept.
					final Operation op = _operationManager.requestOperation(OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK, requiredSharedResource, 
							new SharedResourceUpdateCheckOperationCreator(requiredSharedResource, _collection, _operationFactory), true);
					// The manager may hand back null, so resume is guarded and the item returns
					// null in that case.
					if (op != null) op.resume();
					return op;
				}
			});    	
	    }	
		// An empty shared-resource set yields an empty array, not null.
		return items.toArray(new OperationBucketItem[items.size()]);
	}

	/**
	 * Success and failure need no extra bookkeeping for this bucket.
	 */
	@Override
	protected void onOperationSuccess() {
		
	}

	@Override
	protected void onOperationFailure() {
		
	}

	@Override
	protected FileListDownloadProgress getInitialDownloadProgress() {
		// Returning null means the bucket starts without any download progress value.
		return null;
	}
}
