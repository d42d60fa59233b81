/*
 * Bundles a collection element, its dynamic content and its shared resources indexed by entity id,
 * and decides once at construction whether web view caching is enabled.
 */
package com.albevio.dexter.android.walsworth.collectionview;

import android.os.Build;

import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a piece of dynamic content together with its collection element and its shared
 * resources, keyed by entity id.
 */
public class DynamicContentContext {
	private final CollectionElement _collectionElement;
	private final DynamicContent _dynamicContent;
	private final Map<String, SharedResource> _sharedResources;
	private final boolean _enableWebViewCaching;

	public DynamicContentContext(CollectionElement collectionElement,
			DynamicContent dynamicContent, List<SharedResource> sharedResources) {
		_collectionElement = collectionElement;
		_dynamicContent = dynamicContent;
		// sharedResources must not be null, as the loop dereferences it; when two resources share
		// an entity id, the later one in the list replaces the earlier.
		Map<String, SharedResource> sharedResourceMap = new HashMap<String, SharedResource>();
		for (SharedResource sharedResource : sharedResources) {
			sharedResourceMap.put(sharedResource.getEntityId(),
					sharedResource);
		}
		_sharedResources = sharedResourceMap;
		// Caching is on when there are no shared resources or the device runs API 21 (Lollipop) or
		// later; for example, one shared resource on API 19 gives false, while the same on API 21
		// gives true.
		_enableWebViewCaching = _sharedResources == null || _sharedResources.isEmpty() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public CollectionElement getCollectionElement() {
		return _collectionElement;
	}

	public DynamicContent getDynamicContent() {
		return _dynamicContent;
	}

	/**
	 * Returns the internal HashMap itself, so changes made through it show up in this context.
	 */
	public Map<String, SharedResource> getSharedResources() {
		return _sharedResources;
	}

	public boolean isWebViewCachingEnabled() {
		return _enableWebViewCaching;
	}
}
