/*
 * One page's renditions by role; the article parser requires only content.
 */
package com.albevio.dexter.android.walsworth.articlemodel.parser;

public class ContentStackAsset
{
	public AssetRendition content;
	public AssetRendition scrubber;
	public AssetRendition thumbnail;
}
