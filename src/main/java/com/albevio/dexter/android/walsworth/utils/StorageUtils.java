/*
 * Keeps the list of storage locations the app can write to and remembers which one is selected,
 * firing a storage-changed signal when either changes. The constructor hooks activity resume and
 * pause: a resume registers a media broadcast receiver on that activity and rebuilds the list, and
 * a pause unregisters the receiver. refreshLocations fills the list in this order: the app's
 * external files directory, each usable volume directory from getExternalStorageDirs, then a
 * placeholder for the saved selection if no entry matched it, and it ends by dispatching the
 * signal. The selected id and capacity are cached in memory and persisted in the "StoragePrefs"
 * preferences.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageUtils implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Inject
    DeviceUtils                 _deviceUtils;
    @Inject
    FileUtils                   _fileUtils;
    @Inject
    StorageLocationFactory      _storageLocationFactory;

    /**
     * Stays null until the first refresh. After that, refreshLocations clears and refills this
     * same instance, under this object's monitor.
     */
    private List<StorageLocation> _locations           = null;
    /**
     * In-memory copies of the persisted selection. Null means the value has not been read from
     * preferences yet, so the getters load it lazily.
     */
    private String                _selectedId          = null;
    private Long                  _selectedCapacity = null;

    private SharedPreferences     _sharedPreferences   = null;

    /**
     * Any matching media broadcast rebuilds the whole list. No per-volume update is attempted.
     */
    private BroadcastReceiver    _storageReceiver      = new BroadcastReceiver() {
                                                           @Override
                                                           public void onReceive(Context context, Intent intent) {
                                                               DpsLog.d(DpsLogCategory.UTILS,
                                                                       "Storage intent: %s for %s", intent.getAction(),
                                                                       intent.getData());
                                                               refreshLocations();
                                                           }
                                                       };

    /**
     * Resume and pause are forwarded with the Activity as the Context, so the receiver is
     * registered and unregistered on that same activity.
     */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
                                                           @Override
                                                           public void onDispatch(Activity data) {
                                                               monitorStorage(data);
                                                           }
                                                       };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
                                                           @Override
                                                           public void onDispatch(Activity data) {
                                                               stopMonitoringStorage(data);
                                                            }
                                                        };

    /**
     * Always dispatched with a null payload. Listeners only learn that something changed and must
     * re-query.
     */
    private final SignalFactory.SignalImpl<Void> _storageChangedSignal;

    @Inject
    public StorageUtils(SharedPreferencesFactory sharedPreferencesFactory, BackgroundExecutor backgroundExecutor,
            SignalFactory signalFactory, ActivityLifecycleService activityLifecycleService
            ) {

        // The handler fields are initialized before the constructor body runs, so they are
        // non-null when they are added here.
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
        activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        _sharedPreferences = sharedPreferencesFactory.getSharedPreferences("StoragePrefs", Context.MODE_PRIVATE);
        _sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        _storageChangedSignal = signalFactory.createSignal();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the selected-id key fires the signal. Writes to the capacity key are ignored here.
        if (key.equals("selectedStorageId")) {
            _storageChangedSignal.dispatch(null);
        }
    }

    public Signal<Void> getStorageChangedSignal() {
        return _storageChangedSignal;
    }

    /**
     * The preference write is skipped only when the value equals the cached id. While the cache is
     * still null, every call writes, even a null value. Passing null removes the key, so the next
     * getter falls back to "internal". When the stored id actually changes, apply notifies
     * onSharedPreferenceChanged, which fires the signal.
     */
    public void setSelectedLocationVolumeId(String value) {
        if (_selectedId == null || !_selectedId.equals(value)) {
            _selectedId = value;
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            if (value != null) {
                editor.putString("selectedStorageId", value);
            } else {
                editor.remove("selectedStorageId");
            }
            editor.apply();
        }
    }

    public String getSelectedLocationVolumeId() {
        if (_selectedId == null) {
            // "internal" is returned when no selection has ever been saved.
            _selectedId = _sharedPreferences.getString("selectedStorageId", "internal");
        }
        return _selectedId;
    }

    /**
     * Same caching and persistence pattern as the id setter, but it fires no signal, because the
     * preference listener filters on the id key.
     */
    public void setSelectedLocationCapacity(Long newValue) {
        if (_selectedCapacity == null || !_selectedCapacity.equals(newValue)) {
            _selectedCapacity = newValue;
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            if (newValue != null) {
                editor.putLong("selectedStorageCapacity", newValue);
            } else {
                editor.remove("selectedStorageCapacity");
            }
            editor.apply();
        }
    }

    public long getSelectedLocationCapacity() {
        if (_selectedCapacity == null) {
            // Defaults to 0 when nothing has been saved. The cached Long is unboxed on return.
            _selectedCapacity = _sharedPreferences.getLong("selectedStorageCapacity", 0);
        }
        return _selectedCapacity;
    }

    /**
     * Returns the live list. A later refresh clears and refills it in place, so a caller iterating
     * it outside this lock can see it change.
     */
    public synchronized List<StorageLocation> getLocations() {
        if (_locations == null) {
            refreshLocations();
        }
        return _locations;
    }

    public synchronized StorageLocation getLocation(String volumeId) {
        // Returns the first entry whose volume id matches, or null. Objects.equal lets a null id
        // match a null volume id. The monitor is reentrant, so calls from refreshLocations do not
        // block.
        for (StorageLocation location : getLocations()) {
            if (Objects.equal(location.getVolumeId(), volumeId)) {
                return location;
            }
        }
        return null;
    }

    /**
     * Returns one entry per candidate path, with null for paths the primary user cannot write to.
     * Positions therefore follow the order of the entries: SECONDARY_STORAGE entries first, then
     * EXTERNAL_STORAGE2. A null folderName means "files".
     */
    public List<File> getExternalStorageDirs(String folderName) {

        if (folderName == null) {
            folderName = "files";
        }

        List<String> storageStrs = new ArrayList<String>();
        List<File> dirs = new ArrayList<File>();

        // SECONDARY_STORAGE holds a list of paths separated by File.pathSeparator
        String secondaryStoragesStr = _deviceUtils.getEnv("SECONDARY_STORAGE");
        if (!Strings.isNullOrEmpty(secondaryStoragesStr)) {
            // On Android the path separator is ":". For example, "/mnt/sd1:/mnt/usb" yields two
            // candidates, /mnt/sd1 and /mnt/usb.
            storageStrs.addAll(Arrays.asList(secondaryStoragesStr.split (File.pathSeparator)));
        }

        // EXTERNAL_STORAGE2 holds a single path
        String externalStorage2Str = _deviceUtils.getEnv("EXTERNAL_STORAGE2");
        if (!Strings.isNullOrEmpty(externalStorage2Str)) {
            storageStrs.add(externalStorage2Str);
        }

        // The application ID and the simple name (files, cache, etc.) make this unique
        for (String storageStr : storageStrs) {
            // For example, /mnt/sd1 with the folder "files" becomes
            // /mnt/sd1/Android/data/<application id>/files.
            File dir =
                    _fileUtils.buildPath(_fileUtils.createFile(storageStr), "Android", "data", _deviceUtils.getApplicationId(),
                            folderName);
            // The File returned by ensureDirExists replaces the one just built, and that returned
            // File is the one checked and kept.
            dir = _fileUtils.ensureDirExists(dir, FileUtils.DirectoryLocation.DATA);

            // Only keep the directory if the primary user can write to it
            if (_deviceUtils.isPrimaryUser() && _fileUtils.canWriteCompat(dir)) {
                dirs.add(dir);
            } else {
                // in order to preserve indicies.
                dirs.add(null);
            }
        }

        return dirs;
    }

    /**
     * Returns a concatenated list of UIL cache directories for each storage location available.
     */
    public List<File> getAndroidUniversalImageLoaderCacheDirectories() {

        // Candidates come in a fixed order: the internal cache, the app's external cache, each
        // usable external-volume cache, and finally the cache path under /data/data. Each entry is
        // the "uil-images" subfolder, and that subfolder's existence is never checked here.
        List<File> dirs = new ArrayList<File>();

        File appCacheDir = MainApplication.getAppContext().getCacheDir();
        if (appCacheDir != null) {
            DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] internal cache directory: %s", appCacheDir.toString());
            dirs.add(new File(appCacheDir, "uil-images"));
        }

        appCacheDir = MainApplication.getAppContext().getExternalCacheDir();
        if (appCacheDir != null) {
            DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] internal storage cache directory: %s", appCacheDir.toString());
            dirs.add(new File(appCacheDir, "uil-images"));
        }

        List<File> externalCacheDirectories = getExternalStorageDirs("cache");
        for (File extCacheDir : externalCacheDirectories) {
            // Null entries from getExternalStorageDirs mark unwritable volumes and are skipped, as
            // are paths that are not existing directories.
            if (extCacheDir != null && extCacheDir.exists() && extCacheDir.isDirectory()) {
                DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] external cache directory: %s", extCacheDir.toString());
                dirs.add(new File(extCacheDir, "uil-images"));
            }
        }

        // Built from the application id rather than asked of the Context, and added only when that
        // directory already exists.
        appCacheDir = new File("/data/data/"+_deviceUtils.getApplicationId()+"/cache/");
        if (appCacheDir != null && appCacheDir.exists() && appCacheDir.isDirectory()) {
            DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] worse-case-scenario directory: %s", appCacheDir.toString());
            dirs.add(new File(appCacheDir, "uil-images"));
        }

        return dirs;
    }

    /**
     * Runs on every activity resume. The immediate refresh picks up media changes that happened
     * while no receiver was registered.
     */
    private void monitorStorage(Context context) {
        // Register for mounted and unmounted filesystem broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        // Media broadcasts carry the volume path as a file URI in their data, so without this
        // scheme the filter would not match them.
        filter.addDataScheme("file");
        context.registerReceiver(_storageReceiver, filter);

        refreshLocations();
    }

    private void stopMonitoringStorage(Context context) {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered on this Context, so a pause without a matching registration is ignored.
            context.unregisterReceiver(_storageReceiver);
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

    /**
     * Reuses one list instance, so references handed out by getLocations see the new contents. It
     * runs from the broadcast receiver, from resume, or lazily from getLocations.
     */
    private synchronized void refreshLocations() {
        if (_locations == null) {
            _locations = new ArrayList<StorageLocation>();
        }
        _locations.clear();

        // getExternalFilesDir can return null when shared storage is unavailable, and in that case
        // there is no internal entry.
        File internalStorageDir = MainApplication.getAppContext().getExternalFilesDir(null);

        if (internalStorageDir != null) {
            _locations.add(_storageLocationFactory.createStorageLocation(internalStorageDir));
        }

        List<File> externalStorageDirs = getExternalStorageDirs(null);
        for (File dir : externalStorageDirs) {
            if (dir != null) {
                StorageLocation location = _storageLocationFactory.createStorageLocation(dir);
                if (location != null) {
                    _locations.add(location);
                }
            }
        }

        // If the selected location is not among the discovered ones (e.g. it is offline),
        // add an entry for it so it stays selectable.
        String id = getSelectedLocationVolumeId();
        // _locations is already non-null at this point, so getLocation does not re-enter
        // refreshLocations. For example, with nothing saved the id is "internal". If no entry
        // reports that volume id, a placeholder is added using the saved capacity, or 0 if none is
        // saved.
        if (getLocation(id) == null) {
            _locations.add(_storageLocationFactory.createStorageLocation(id, getSelectedLocationCapacity()));
        }

        // Dispatched after every rebuild, even when the contents are unchanged.
        _storageChangedSignal.dispatch(null);
    }
}
