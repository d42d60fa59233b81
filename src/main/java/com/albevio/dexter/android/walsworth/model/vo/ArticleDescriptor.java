/*
 * Plain data holder for one article, layering article-specific fields on top of the
 * dynamic-content and base content fields it inherits. Every field is public and nullable. A null
 * value is kept apart from an explicit true, false or number, so readers of these fields must
 * handle null. Page count, tiles, assets, overlays, dimensions, layout policy and format version
 * all sit here, beside the article's text and orientation.
 */
package com.albevio.dexter.android.walsworth.model.vo;

import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.LayoutType;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.articlemodel.parser.ContentStackAsset;
import com.albevio.dexter.android.walsworth.model.Tile;
import com.albevio.dexter.android.walsworth.model.enums.Orientation;
import com.albevio.dexter.android.walsworth.utils.Version;

import java.util.List;

public class ArticleDescriptor extends DynamicContentDescriptor {

	public Boolean hideFromBrowsePage = null;
	public String accessState = null;
	public Boolean includeInHome = null;
	public Boolean isFitToScreen = null;
	public Integer pages = null;
	public List<Tile> tiles = null;
	public LayoutType layoutPolicy = null;
	public Boolean isSmoothscrolling = null;
	public Version formatVersion = null;
	public List<ContentStackAsset> assets = null;
	public List<Overlay> overlays = null;
	public Dimension dimensions = null;
	/**
	 * Starts as false rather than null, so it is the only field declared here that holds a value
	 * before anything is assigned.
	 */
	public Boolean isParsed = false;
	public String articleText = null;
	public Orientation orientation = null;
	public Boolean isLegacyFolioFormat = null;
	public Boolean isMigrated = null;
	public Boolean isServedFromPhoneGap = null;

}
