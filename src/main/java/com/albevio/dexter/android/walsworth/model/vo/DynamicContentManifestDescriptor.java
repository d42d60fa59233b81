/*
 * Manifest for dynamic content: format and target viewer versions, the modification date, the
 * index type and hrefs, and resources keyed by string plus an array of shared resources.
 */
package com.albevio.dexter.android.walsworth.model.vo;

import com.albevio.dexter.android.walsworth.utils.Version;

import java.util.Date;
import java.util.HashMap;

public class DynamicContentManifestDescriptor extends EntityDescriptor {
	
	public Version formatVersion = null;
	public Version targetViewerVersion = null;
	public Date dateModified = null;
	public String indexType = null;
	public String indexHRef = null;
	public String overlaysHRef = null;
	/**
	 * Final and created once, so callers add entries to it but cannot replace it.
	 */
	public final HashMap<String, Resource> resources = new HashMap<String, Resource>();
	public Resource[] sharedResources = null;
	
	
	/**
	 * Exact, case-sensitive match against "text/html". equals is called on the literal, so a null
	 * indexType gives false.
	 */
	public boolean isHtmlIndexType() {
		return "text/html".equals(indexType);
	}
	
}
