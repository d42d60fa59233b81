/*
 * Holds one parsed page-asset rendition: its type, raw href, the uri resolved from it, size and
 * flags.
 */
package com.albevio.dexter.android.walsworth.articlemodel.parser;

import android.net.Uri;

import com.albevio.dexter.android.walsworth.articlemodel.Dimension;

class AssetRendition
{
	public AssetType type;
	public String source;
	public Uri uri;
	public Dimension size;							// optional
	public boolean includesOverlays = false;		// optional
	public boolean paginated = false;				// optional	
}
