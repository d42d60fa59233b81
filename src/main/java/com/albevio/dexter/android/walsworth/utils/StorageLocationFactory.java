/*
 * Creates StorageLocation instances for callers in the same package, either from a base directory
 * or from a volume id and a byte count.
 */
package com.albevio.dexter.android.walsworth.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageLocationFactory {

	@Inject
	public StorageLocationFactory() {
	}

	/**
	 * Returns null when the constructor throws IOException, for example when the .volumeid or
	 * .nomedia marker file cannot be written.
	 */
	StorageLocation createStorageLocation(File file) {
		StorageLocation newLocation = null;
		try {
			newLocation = new StorageLocation(file);
		} catch (IOException e) {
			// Do nothing since we can't create one!
		}
		return newLocation;
	}

	StorageLocation createStorageLocation(String volumeId, long totalBytes) {
		return new StorageLocation(volumeId, totalBytes);
	}
}
