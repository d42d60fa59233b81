package com.albevio.dexter.android.walsworth.utils;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Represents a single writable storage location. This can be backed by internal
 * storage or by a removable SD card. Note that multiple {@link StorageLocation}
 * instances may be backed by the same storage device. To handle these
 * devices, this class uses a special marker file to detect duplicates.
 */
public class StorageLocation {

	private final File _file;
	private String _volumeId;
	private final boolean _isInternal;
	private Long _totalBytes;

	@Inject
	StorageUtils _storageUtils;

	@Inject
	FileUtils _fileUtils;

	/**
	 * Creates a new storage location.
	 *
	 * @param file
	 *            The base file for this storage location.
	 */
	StorageLocation(File file) throws IOException {
		_volumeId = null;
		_totalBytes = null;
		// Fields are injected first, because _fileUtils is used below. The null check therefore
		// runs after injection.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		if (file == null) {
			throw new NullPointerException("file must not be null");
		}
		_file = file;
		// "Internal" means the app's default external files directory. That location gets the
		// fixed id "internal" and no marker files.
		_isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));

		// Make sure the base directory exists
		_fileUtils.ensureDirExists(_file, FileUtils.DirectoryLocation.DATA);

		if (!_isInternal) {
			// The id is the first line of .volumeid. A missing, empty or unreadable file gets a
			// fresh random UUID written in its place.
			File volumeIdFile = _fileUtils.createFile(_file, ".volumeid");
			boolean volumeIdFileValid = volumeIdFile.exists();
			if (volumeIdFileValid) {
				try {
					String idLine = _fileUtils.readFirstLine(volumeIdFile, Charsets.UTF_8);
					if (idLine == null) {
						volumeIdFileValid = false;
					} else {
						_volumeId = idLine;
					}
				} catch (IOException ioe) {
					DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
					volumeIdFileValid = false;
				}
			}

			if (!volumeIdFileValid) {
				String uuid = UUID.randomUUID().toString();
				try {
					_fileUtils.write(uuid.getBytes(Charsets.UTF_8), volumeIdFile);
					_volumeId = uuid;
				} catch (IOException ioe) {
					DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
					// Failing to write the id or the .nomedia file fails construction, and the
					// factory then returns null.
					throw ioe;
				}
			}

			File noMediaFile = _fileUtils.createFile(_file, ".nomedia");
			if (!noMediaFile.exists()) {
				try {
					_fileUtils.touch(noMediaFile);
				} catch (IOException ioe) {
					DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
					throw ioe;
				}
			}
		} else {
			_volumeId = "internal";
		}
	}

	/**
	 * For a location known only by id and size. _file is null, so free bytes are 0 and total bytes
	 * are the given value.
	 */
	StorageLocation(String volumeId, long totalBytes) {
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_volumeId = volumeId;
		_totalBytes = totalBytes;
		_isInternal = false;
		_file = null;
	}

	/**
	 * Returns true if the storage location is writable.
	 *
	 * @return {@code true} if writable
	 */
	public boolean canWrite() {
		return _fileUtils.canWriteCompat(_file);
	}

	/**
	 * Gets the volume id for this location.
	 *
	 * @return The volume id.
	 */
	public String getVolumeId() {
		return _volumeId;
	}

	/**
	 * Gets the total size in bytes of this location.
	 *
	 * @return The total bytes on the drive.
	 */
	public long getTotalBytes() {
		if (_totalBytes == null) {
			// Cached on first call. A location without a file reports 0.
			_totalBytes = _file == null ? 0L : _file.getTotalSpace();
		}
		return _totalBytes;
	}

	public long getFreeBytes() {
		return _file == null ? 0L : _file.getUsableSpace();
	}

	public boolean isInternal() {
		return _isInternal;
	}

	@Override
	public int hashCode() {
		// Equality and hash both use file and volume id, so they stay consistent. The id is set
		// only during construction.
		return Objects.hashCode(_file, _volumeId);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof StorageLocation)) {
			return false;
		}
		StorageLocation other = (StorageLocation) obj;
		return Objects.equal(_file, other._file) && Objects.equal(_volumeId, other._volumeId);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("file", _file).add("volumedId", _volumeId).toString();
	}
}
