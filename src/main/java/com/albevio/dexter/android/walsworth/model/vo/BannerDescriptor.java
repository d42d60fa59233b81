/*
 * Adds a single tapAction string to the inherited content descriptor fields.
 */
package com.albevio.dexter.android.walsworth.model.vo;

public class BannerDescriptor extends ContentDescriptor {
	
	public String tapAction = null;
	
}
