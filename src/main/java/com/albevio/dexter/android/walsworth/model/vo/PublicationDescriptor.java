/*
 * Publication-level settings: title, product ids, search and sharing flags, and top-level
 * collections keyed by string.
 */
package com.albevio.dexter.android.walsworth.model.vo;

import java.util.HashMap;
import java.util.List;

public class PublicationDescriptor extends EntityDescriptor {
	
	public String title = null;
	public List<String> productIds = null;
	/**
	 * Starts as an empty map, not null, so it can be filled without a null check.
	 */
	public HashMap<String, CollectionDescriptor> topLevelContent = new HashMap<String, CollectionDescriptor>();
	public Boolean socialSharingEnabled = null;
	public Boolean searchEnabled = null;
	public Boolean searchPreflightEnabled = null;
	public Boolean searchProductionEnabled = null;
	
}
