/*
 * Prefixes stored ids with a type tag ('Layout::::', 'Collection::::', 'CardTemplate::::',
 * 'Article::::', 'SharedResource::::', 'Publication::::', 'Banner::::'), and publicationId columns
 * with 'urn:'. Each UPDATE touches every row of a table and runs only if that table exists.
 * Reference columns and primary ids get the same tag, so joins still match afterwards.
 */
package com.albevio.dexter.android.walsworth.persistence.upgrades;

import android.database.sqlite.SQLiteDatabase;

import com.albevio.dexter.android.walsworth.persistence.UpgradeHelper;

public class TypedIdsUpgrade {

    public static void execute(SQLiteDatabase db) {
        // Every row is rewritten with no filter, so this must run once per database: a second run
        // would give 'Layout::::Layout::::abc'. In SQLite, NULL || text is NULL, so NULL columns
        // stay NULL.
        if (UpgradeHelper.tableExists(db, "collection")) {
            db.execSQL("UPDATE `collection` SET `layoutId` = 'Layout::::' || `layoutId`;");
        }
        if (UpgradeHelper.tableExists(db, "collectionelement")) {
            db.execSQL("UPDATE `collectionelement` SET `collectionId` = 'Collection::::' || `collectionId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
        }
        if (UpgradeHelper.tableExists(db, "layoutcardtemplate")) {
            db.execSQL("UPDATE `layoutcardtemplate` SET `layoutId` = 'Layout::::' || `layoutId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
        }
        if (UpgradeHelper.tableExists(db, "pagedchunk")) {
            db.execSQL("UPDATE `pagedchunk` SET `collectionId` = 'Collection::::' || `collectionId`;");
        }
        if (UpgradeHelper.tableExists(db, "tile")) {
            db.execSQL("UPDATE `tile` SET `articleId` = 'Article::::' || `articleId`;");
        }
        if (UpgradeHelper.tableExists(db, "articlesharedresource")) {
            db.execSQL("UPDATE `articlesharedresource` SET `article` = 'Article::::' || `article`, `sharedResource` = 'SharedResource::::' || `sharedResource`;");
        }
        if (UpgradeHelper.tableExists(db, "publication")) {
            // Both the row id and its publicationId change in one statement, e.g. id 'p1' becomes
            // 'Publication::::p1' and publicationId 'x' becomes 'urn:x'.
            db.execSQL("UPDATE `publication` SET `id` = 'Publication::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
        // The collection table is updated a second time, here for its own id and publicationId;
        // its layoutId was already tagged above, so these two statements touch different columns.
        if (UpgradeHelper.tableExists(db, "collection")) {
            db.execSQL("UPDATE `collection` SET `id` = 'Collection::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
        if (UpgradeHelper.tableExists(db, "layout")) {
            db.execSQL("UPDATE `layout` SET `id` = 'Layout::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
        if (UpgradeHelper.tableExists(db, "cardtemplate")) {
            db.execSQL("UPDATE `cardtemplate` SET `id` = 'CardTemplate::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
        if (UpgradeHelper.tableExists(db, "article")) {
            db.execSQL("UPDATE `article` SET `id` = 'Article::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
        if (UpgradeHelper.tableExists(db, "banner")) {
            db.execSQL("UPDATE `banner` SET `id` = 'Banner::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
        if (UpgradeHelper.tableExists(db, "sharedresource")) {
            db.execSQL("UPDATE `sharedresource` SET `id` = 'SharedResource::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
    }
}
