/*
 * Adds a root File and a nullable trusted-content flag to content descriptors.
 */
package com.albevio.dexter.android.walsworth.model.vo;

import java.io.File;

public abstract class DynamicContentDescriptor extends ContentDescriptor {
	
	public File root = null;
	public Boolean isTrustedContent = null;

}
