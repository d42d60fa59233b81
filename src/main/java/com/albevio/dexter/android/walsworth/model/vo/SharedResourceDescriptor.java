/*
 * Adds a lastModified string to the base entity fields.
 */
package com.albevio.dexter.android.walsworth.model.vo;

public class SharedResourceDescriptor extends EntityDescriptor {
	public String lastModified = null;
}
