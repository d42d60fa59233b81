/*
 * Collection or search-result descriptor holding paging, navigation, layout, card templates and an
 * element list. It can also carry a visibility response, which is what decides whether the
 * collection counts as filterable.
 */
package com.albevio.dexter.android.walsworth.model.vo;

import com.albevio.dexter.android.walsworth.entitlement.ContentVisibilityResponse;

import java.util.HashMap;
import java.util.List;

public class CollectionDescriptor extends ContentDescriptor {
	
	public Boolean isSearch = false;
	public String searchKeyword = null;
	public String openTo = null;
	public Boolean allowDownload = null;
	public Boolean isIssue = null;
	public Integer maxSize = null;
	public Boolean horizontalNavigation = null;
	public String readingPosition = null;
	public ElementsDescriptor elements = null;
	public LayoutDescriptor layout = null;
	public List<CardTemplateDescriptor> cardTemplates = null;
	public HashMap<String, String> restrictedCollectionMap = null;
	public ContentVisibilityResponse contentVisibilityResponse = null;
	
	
	/**
	 * True exactly when a ContentVisibilityResponse is attached. What the response contains is not
	 * inspected.
	 */
	public boolean isFilterable() {
		return contentVisibilityResponse != null;
	}

}
