/*
 * Maps a model entity to the versioned media type string for its JSON form, using a chain of
 * instanceof checks in getMimeType. The type strings are public static fields, so callers can read
 * them directly as well as through the lookup.
 */
package com.albevio.dexter.android.walsworth.operation;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Banner;
import com.albevio.dexter.android.walsworth.model.CardTemplate;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.model.Entity;
import com.albevio.dexter.android.walsworth.model.Layout;
import com.albevio.dexter.android.walsworth.model.Publication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Lookup helper class that provides the mime types with their associated versions
 */
@Singleton
public class VersionedEntityMimeTypes {
    /**
     * These fields are static and not final, so an assignment anywhere changes what every
     * getMimeType caller receives.
     */
    public static String PUBLICATION = "application/vnd.adobe.publication+json; version=1";
    public static String VIEW = "application/vnd.adobe.view+json; version=2";
    public static String VIEW_ELEMENTS = "application/vnd.adobe.viewelements+json; version=2";
    public static String LAYOUT = "application/vnd.adobe.layout+json; version=1";
    public static String ARTICLE = "application/vnd.adobe.article+json; version=2";
    public static String PRODUCT_IDS = "application/vnd.adobe.productids+json; version=1";
    public static String BANNER = "application/vnd.adobe.banner+json; version=1";
    public static String DYNAMIC_BANNER = "application/vnd.adobe.dynamicbanner+json; version=1";
    public static String CARD_TEMPLATE = "application/vnd.adobe.cardtemplate+json; version=1";
    public static String SEARCH = "application/vnd.adobe.search+json; version=2";
    public static String SEARCH_ELEMENTS = "application/vnd.adobe.searchelements+json; version=2";

    @Inject
    public VersionedEntityMimeTypes() {
    }

    /**
     * Return the mime type that corresponds with the entity version, or null if the entity type is unknown
     */
    public String getMimeType(Entity entity) {
        String mimeType = null;

        // The checks run from top to bottom and the first match wins. An entity that is an
        // instance of several of these types therefore gets the earliest type in the chain.
        if (entity instanceof Publication) {
            mimeType = PUBLICATION;
        } else if (entity instanceof Collection) {
            // Collections are split on isSearch. A search collection maps to SEARCH, with
            // version=2, and any other collection maps to VIEW, also version=2.
            mimeType = ((Collection) entity).isSearch() ? SEARCH : VIEW;
        } else if (entity instanceof Layout) {
            mimeType = LAYOUT;
        } else if (entity instanceof Article) {
            mimeType = ARTICLE;
        } else if (entity instanceof Banner) {
            mimeType = BANNER;
        } else if (entity instanceof DynamicBanner) {
            mimeType = DYNAMIC_BANNER;
        } else if (entity instanceof CardTemplate) {
            mimeType = CARD_TEMPLATE;
        } else {
            // A null entity fails every instanceof check and ends up here. The log then prints
            // null instead of calling getClass, and the method returns null, the same as for an
            // unrecognised type.
            DpsLog.e(DpsLogCategory.MODEL, "Entity mimetype not found: %s", entity == null ? null : entity.getClass().getSimpleName());
        }

        return mimeType;
    }
}
