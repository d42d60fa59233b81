/*
 * Abstract root for all descriptors: identity, href and url, version, publish, create and modify
 * dates, named links and edge auth token details.
 */
package com.albevio.dexter.android.walsworth.model.vo;

import java.util.Date;
import java.util.Map;

public abstract class EntityDescriptor {
	
	/**
	 * Has no initializer, so it starts null like the other object fields.
	 */
	public Boolean isShell;
	public String selfHref = null;
	public String entityId = null;
	public String name = null;
	public String version = null;
	public Date published = null;
	public Date created = null;
	public Date modified = null;
	public String publicationId = null;
	public String url = null;
	public Map<String, LinkDescriptor> links = null;
	public String edgeAuthToken = null;
	public Long edgeAuthTokenTimestamp = null;
	public Long edgeAuthTokenExpiration = null;
	public Long edgeAuthTokenDuration = null;
	public String edgeAuthTokenScope = null;
	/**
	 * Primitive, so unlike the flags above it can never be null.
	 */
	public boolean isSideloaded = false;
	
}
