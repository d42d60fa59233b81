/*
 * Parsed manifest carrying versions and resources. Shared resources are kept both as a list and in
 * a map that joins each one to a DynamicContentSharedResource.
 */
package com.albevio.dexter.android.walsworth.model.vo;

import com.albevio.dexter.android.walsworth.model.joins.DynamicContentSharedResource;
import com.albevio.dexter.android.walsworth.utils.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManifestJsonDescriptor extends EntityDescriptor {
	
	public Version formatVersion = null;
	public Version targetViewerVersion = null;
	public final HashMap<String, Resource> resources = new HashMap<String, Resource>();
	public final List<Resource> sharedResources = new ArrayList<Resource>();
	/**
	 * Resource defines no equals or hashCode, so keys match by identity. A lookup needs the same
	 * instance that was put in, such as one taken from sharedResources.
	 */
	public final Map<Resource, DynamicContentSharedResource> sharedResourcesMap = new HashMap<Resource, DynamicContentSharedResource>();

}
