package com.albevio.dexter.android.walsworth.model.enums;

import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Banner;
import com.albevio.dexter.android.walsworth.model.CardTemplate;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.model.Entity;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.Layout;
import com.albevio.dexter.android.walsworth.model.Publication;
import com.albevio.dexter.android.walsworth.model.SharedResource;

public enum EntityType {
    VIEW("view"),
    CARD_TEMPLATE("cardTemplate"),
    LAYOUT("layout"),
    ARTICLE("article"),
    BANNER("banner"),
    DYNAMIC_BANNER("dynamicBanner"),
    PUBLICATION("publication"),
    SHARED_RESOURCE("sharedResource"),
    FILTERED_COLLECTION("filteredCollection");
	
	/**
	 * Value matched by parse(String); it differs from toString(), e.g. VIEW holds "view".
	 */
	private String _value;
	
	private EntityType(String value) {
		_value = value;
	}

	/* (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		// Gives the class-style name, not the parse value, so this output does not round-trip:
		// parse("Article") returns null.
		String s = null;
		switch (this) {
			case VIEW: {
				s = "Collection";
				break;
			}
			case CARD_TEMPLATE: {
				s = "CardTemplate";
				break;
			}
			case LAYOUT: {
				s = "Layout";
				break;
			}
			case ARTICLE: {
				s = "Article";
				break;
			}
			case BANNER: {
				s = "Banner";
				break;
			}
			case DYNAMIC_BANNER: {
				s = "DynamicBanner";
				break;
			}
			case PUBLICATION: {
				s = "Publication";
				break;
			}
			case SHARED_RESOURCE: {
				s = "SharedResource";
				break;
			}
			case FILTERED_COLLECTION: {
				s = "FilteredCollection";
				break;
			}
		}
		return s;
	}
	
	/**
	 * Returns string to use when creating an EDS ID string.  For most entity type enums, this is
	 * the same as toString(), so this method just calls that method.  VIEW and FILTERED_COLLECTION
	 * are exceptions: both use the type "view".
	 * 
	 * @return EDS ID string for enum
	 */
	public String toEdsIdString() {
		String s;
		switch (this) {
			case VIEW:
			case FILTERED_COLLECTION: {
				s = "view"; // All views, including filtered collections, are of type "view"
				break;
			}
			default: {
				s = this.toString(); // For all other entity types, the string needed when creating the EDS ID is the same as toString()
				break;
			}
		}
		return s;
	}
	
	/**
	 * Exact, case-sensitive match on the constructor value; null matches nothing and returns null.
	 */
	public static EntityType parse(String value) {
		for (EntityType type : EntityType.values()) {
			if (type._value.equals(value)) {
				return type;
			}
		}
		
		// The value "collection" also parses as VIEW.
		return "collection".equals(value) ? EntityType.VIEW : null;
	}
	
	/**
	 * FilteredCollection is tested before Collection, so an object matching both maps to
	 * FILTERED_COLLECTION, not VIEW. Null or an unlisted type gives null.
	 */
	public static EntityType parse(Entity entity) {
		return entity instanceof Article ? EntityType.ARTICLE :
			entity instanceof FilteredCollection ? EntityType.FILTERED_COLLECTION :
				entity instanceof Collection ? EntityType.VIEW :
					entity instanceof CardTemplate ? EntityType.CARD_TEMPLATE :
						entity instanceof Layout ? EntityType.LAYOUT : 
							entity instanceof Banner ? EntityType.BANNER : 
								entity instanceof DynamicBanner ? EntityType.DYNAMIC_BANNER : 
									entity instanceof Publication ? EntityType.PUBLICATION :
										entity instanceof SharedResource ? EntityType.SHARED_RESOURCE : null;
	}
}
