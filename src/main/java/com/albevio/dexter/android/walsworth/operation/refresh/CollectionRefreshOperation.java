/*
 * Refreshes a collection through the inherited entity refresh, then hands the parsed descriptor to
 * the injected helper so the collection's dependencies are updated; the helper field is filled by
 * member injection after construction.
 */
package com.albevio.dexter.android.walsworth.operation.refresh;

import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.vo.CollectionDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.EntityDescriptor;
import com.albevio.dexter.android.walsworth.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

public class CollectionRefreshOperation extends EntityRefreshOperation
{
	private final Collection _collection;

	public CollectionRefreshOperation(Collection collection)
	{
		super(collection);
		_collection = collection;
	}

	@Inject CollectionDependencyHelper _helper;

	@Override
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable
	{
		CollectionDescriptor cd = (CollectionDescriptor)newDesc;
        // The last argument is true when the descriptor has no content visibility response, or
        // that response has no visibility map.
        _helper.updateDependencies((CollectionDescriptor)newDesc, _collection, false, (cd.contentVisibilityResponse == null || cd.contentVisibilityResponse.contentVisibilityMap == null));
	}
}
