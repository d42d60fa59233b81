/*
 * Page of content elements together with the total item count.
 */
package com.albevio.dexter.android.walsworth.model.vo;

import java.util.List;

public class ElementsDescriptor extends EntityDescriptor {
	
	public Integer totalNumberOfItems = null;
	public List<ContentDescriptor> elements = null;
	
}
