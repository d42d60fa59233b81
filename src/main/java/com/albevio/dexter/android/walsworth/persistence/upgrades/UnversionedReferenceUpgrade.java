/*
 * Creates the unversionedreference table and fills it from the publication and collection tables.
 * For each distinct entityId, the row with the latest published value supplies the id. That id is
 * stored as both currentVersion and latestVersion.
 */
package com.albevio.dexter.android.walsworth.persistence.upgrades;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.albevio.dexter.android.walsworth.persistence.UpgradeHelper;

public class UnversionedReferenceUpgrade {

    public static void execute(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run even when the table is already present.
        db.execSQL("CREATE TABLE IF NOT EXISTS `unversionedreference` (`entityId` VARCHAR , `currentVersion` VARCHAR , `latestVersion` VARCHAR , PRIMARY KEY (`entityId`) );");
        upgradeTable(db, "publication");
        upgradeTable(db, "collection");
    }

    private static void upgradeTable(SQLiteDatabase db, String tableName) {
        // A missing source table is skipped, so only the tables that exist are copied.
        if (!UpgradeHelper.tableExists(db, tableName)) {
            return;
        }

        Cursor cursor = null;
        try {
            // The distinct flag gives one cursor row per entityId, even when that entity has many
            // versions.
            cursor = db.query(true, tableName, new String[] { "entityId" }, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                String entityId = cursor.getString(0);

                Cursor cursor2 = null;
                try {
                    // Sorting by published descending puts the newest version first, so
                    // moveToFirst lands on it; column 0 is its id.
                    cursor2 = db.query(false, tableName, new String[] { "id", "published" }, "`entityId` = ?", new String[] { entityId}, null, null, "published DESC", null);
                    cursor2.moveToFirst();
                    String currentVersion = cursor2.getString(0);

                    // Current and latest start out equal, because right after the upgrade the
                    // newest stored version is the one in use.
                    db.execSQL("INSERT INTO  `unversionedreference` (`entityId`, `currentVersion`, `latestVersion`) VALUES (?, ?, ?);", new Object[] { entityId, currentVersion, currentVersion });
                } finally {
                    if (cursor2 != null) {
                        cursor2.close();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
