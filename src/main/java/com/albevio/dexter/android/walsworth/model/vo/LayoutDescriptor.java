/*
 * Grid layout settings for a collection: cells per line, aspect ratio, margins, gutter,
 * background, islands and card templates.
 */
package com.albevio.dexter.android.walsworth.model.vo;

import java.util.List;

public class LayoutDescriptor extends EntityDescriptor {
	
	public String layoutType = null;
	public Integer cellsPerLine = null;
	public Float cellAspectRatio = null;
	public String lateralMargin = null;
	public String topMargin = null;
	public String gutter = null;
	public Integer backgroundColor = null;
	public Boolean useBackgroundImage = null;
	public List<IslandDescriptor> islands = null;
	public List<CardTemplateDescriptor> cardTemplates = null;

}
