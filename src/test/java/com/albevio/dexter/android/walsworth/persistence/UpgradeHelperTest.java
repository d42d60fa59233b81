package com.albevio.dexter.android.walsworth.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The steps work on a bare database: the app itself is not started.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UpgradeHelperTest {

	private static String single(SQLiteDatabase db, String sql) {
		Cursor cursor = db.rawQuery(sql, null);
		try {
			assertTrue(cursor.moveToFirst());
			return cursor.getString(0);
		} finally {
			cursor.close();
		}
	}

	@Test
	public void upgradeRunsTheStepsAfterTheOldVersionInOrder() {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE `collection` (`id` VARCHAR, `layoutId` VARCHAR, `publicationId` VARCHAR, `entityId` VARCHAR, `published` BIGINT)");
		db.execSQL("INSERT INTO `collection` VALUES ('/view/top;version=1', 'grid', 'pub1', 'urn:pub1:view:top', 1)");
		assertTrue(UpgradeHelper.tableExists(db, "collection"));
		assertFalse(UpgradeHelper.tableExists(db, "unversionedreference"));

		new UpgradeHelper().upgradeDatabase(db, 31, 33);

		// The reference is made from the typed id, so the ids were typed first.
		assertEquals("Collection::::/view/top;version=1", single(db, "SELECT `currentVersion` FROM `unversionedreference` WHERE `entityId` = 'urn:pub1:view:top'"));
		assertEquals("Layout::::grid", single(db, "SELECT `layoutId` FROM `collection`"));

		// Already at the newest version: nothing runs again.
		new UpgradeHelper().upgradeDatabase(db, 33, 33);
		assertEquals("Collection::::/view/top;version=1", single(db, "SELECT `id` FROM `collection`"));
		db.close();
	}
}
