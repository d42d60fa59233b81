/*
 * Builds one download step for each dynamic banner found in a collection's loaded chunks, for the
 * OperationList base to run. getItems walks every chunk's elements and keeps those whose content
 * is a DynamicBanner. It wraps each one in an item that decides at run time whether work is needed
 * and, if so, starts an update-and-download operation from the injected factory. Both injected
 * fields must be set before the items run, because each anonymous item reads them.
 */
package com.albevio.dexter.android.walsworth.operation.pinning;

import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.DynamicContentSharedResource;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationList;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class PinCollectionDynamicBannersOperationList extends OperationList
{
	@Inject OperationFactory _operationFactory;
	@Inject SharedResourceUtils _sharedResourceUtils;
	
	/**
	 * The collection whose chunks are scanned. It is also passed to each banner's download
	 * operation and serves as the thread description.
	 */
	private final Collection _collection;
	
	public PinCollectionDynamicBannersOperationList(Collection collection)
	{
		_collection = collection;
	}

	@Override
	protected OperationListItem[] getItems()
	{
		List<OperationListItem> itemList = new ArrayList<>();

		List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
		for(ISignalingPagedChunk chunk  : chunks)
		{
			List<CollectionElement> collectionElements = chunk.getElementsClone();
			for(final CollectionElement collectionElement : collectionElements)
			{
				ContentElement contentElement = collectionElement.getContentElement();
				// Elements with any other content type get no item, so a collection without
				// banners yields an empty array.
				if(contentElement instanceof DynamicBanner)
				{
					final DynamicBanner banner = (DynamicBanner)contentElement;
					OperationListItem item = new OperationListItem()
					{
						@Override
						public boolean needsToPerformOperation() 
						{
							boolean result = true;
							
							// if the banner is installed and shouldn't update AND
							// its component parts are downloaded, then we don't
							// need to perform an operation.
							if(banner.isInstalled() && !_sharedResourceUtils.shouldUpdateManifestJson(banner))
							{
								// Example: an installed banner that is not due for a manifest
								// update and has two shared resources, one of them not installed,
								// returns true. With both installed, or with an empty map, it
								// returns false.
								java.util.Collection<DynamicContentSharedResource> refs = banner.getManifestJson().sharedResourcesMap.values();
								for(DynamicContentSharedResource ref : refs)
								{
									UnversionedReference<SharedResource> resourceRef = ref.getSharedResource();
									SharedResource resource = resourceRef.getLatest();
									if(!resource.isInstalled())
									{
										return true;
									}
								}
								
								result = false;
							}
							return result;
						}
						
						@Override
						public Operation<OperationProgress> submitOperation() throws Exception 
						{
							// Each item captures its own element and banner through the final loop
							// variables. The operation therefore targets the right banner even
							// though it runs after the loop has ended.
							Operation<OperationProgress> op = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(_collection, collectionElement, banner, false);
							op.start();
							return op;
						}
					};

					itemList.add(item);
				}
			}
		}
		
		// Copies the list into an array of equal length, keeping chunk order and element order
		// within each chunk.
		OperationListItem[] items = new OperationListItem[itemList.size()];
		for(int i=0; i < items.length; ++i)
		{
			items[i] = itemList.get(i);
		}
		return items;
	}
	
	@Override
	public String getThreadDescription() 
	{
		// Uses the collection id as the thread label.
		return _collection.getId();
	}
}
