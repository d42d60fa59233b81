package com.albevio.dexter.android.walsworth.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.analytics.AnalyticsAppEvents;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.persistence.upgrades.TypedIdsUpgrade;
import com.albevio.dexter.android.walsworth.persistence.upgrades.UnversionedReferenceUpgrade;
import com.albevio.dexter.android.walsworth.utils.FileUtils;
import com.albevio.dexter.android.walsworth.utils.SharedPreferencesFactory;
import com.albevio.dexter.android.walsworth.utils.StorageUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Brings what an older viewer left behind up to date: the database, through the steps in
 * persistence/upgrades (run by ApplicationOpenHelper.onUpgrade), and the rest of the installation
 * at launch (upgradeViewer).
 */
@Singleton
public class UpgradeHelper {

	static final String PREFERENCES_NAME = "UpgradePrefs";
	static final String KEY_VIEWER_VERSION = "viewerVersion";

	/**
	 * The first database version whose ids carry their type ("Collection::::...").
	 */
	static final int TYPED_IDS_VERSION = 32;
	/**
	 * The first database version with the unversionedreference table.
	 */
	static final int UNVERSIONED_REFERENCE_VERSION = 33;

	@Inject SharedPreferencesFactory _sharedPreferencesFactory;
	@Inject EntitlementService _entitlementService;
	@Inject FileUtils _fileUtils;
	@Inject BackgroundExecutor _backgroundExecutor;
	@Inject StorageUtils _storageUtils;
	@Inject SettingsService _settingsService;
	@Inject AnalyticsAppEvents _appEvents;

	@Inject
	public UpgradeHelper() {
	}

	/**
	 * Compares the viewer version with the one that ran last. The first launch after an install
	 * is reported to analytics. After a viewer upgrade, stored answers that deny entitlements are
	 * dropped so that they are asked again, and the image caches of the former image loader are
	 * deleted in the background.
	 */
	public void upgradeViewer() {
		SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String previousVersion = preferences.getString(KEY_VIEWER_VERSION, null);
		String currentVersion = MainApplication.getViewerVersion();

		if (currentVersion.equals(previousVersion)) {
			return;
		}

		if (previousVersion == null) {
			DpsLog.i(DpsLogCategory.UPGRADE, "First launch of viewer %s for project %s", currentVersion, _settingsService.getProjectId());
			_appEvents.trackInstall();
		} else {
			DpsLog.i(DpsLogCategory.UPGRADE, "Viewer upgraded from %s to %s for project %s", previousVersion, currentVersion, _settingsService.getProjectId());
			_entitlementService.clearNonEntitlements();
		}

		_backgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				deleteImageLoaderCaches();
			}
		});

		preferences.edit().putString(KEY_VIEWER_VERSION, currentVersion).apply();
	}

	private void deleteImageLoaderCaches() {
		List<File> directories = _storageUtils.getAndroidUniversalImageLoaderCacheDirectories();
		for (File directory : directories) {
			if (directory.exists()) {
				long bytes = _fileUtils.recursiveDelete(directory, null);
				DpsLog.d(DpsLogCategory.UPGRADE, "Deleted image cache %s (%d bytes)", directory, bytes);
			}
		}
	}

	/**
	 * Runs, in order, each step whose version lies after oldVersion and up to newVersion.
	 */
	public void upgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
		DpsLog.i(DpsLogCategory.UPGRADE, "Upgrading database from version %d to %d", oldVersion, newVersion);

		if (oldVersion < TYPED_IDS_VERSION && newVersion >= TYPED_IDS_VERSION) {
			DpsLog.d(DpsLogCategory.UPGRADE, "Adding types to stored ids");
			TypedIdsUpgrade.execute(database);
		}
		if (oldVersion < UNVERSIONED_REFERENCE_VERSION && newVersion >= UNVERSIONED_REFERENCE_VERSION) {
			DpsLog.d(DpsLogCategory.UPGRADE, "Creating unversioned references");
			UnversionedReferenceUpgrade.execute(database);
		}
	}

	public static boolean tableExists(SQLiteDatabase database, String tableName) {
		Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { tableName });
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}
}
