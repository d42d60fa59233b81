/*
 * Contract for stored items that can be purged. Each exposes an id, a local storage id and a root
 * directory, can persist itself, and tracks a last-access time set with a ModificationKey.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.operation.OperationOwner;
import com.albevio.dexter.android.walsworth.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;

public interface Purgeable extends OperationOwner {
	
	public abstract String getId();
	
	public abstract void persist() throws SQLException;
	
	public abstract String getLocalStorageId();
	
	public abstract File getRoot();
	//
	// Sets the last access time.
	//
	public abstract void setLastAccessedTime(ModificationKey key, long lastAccessTime);
	
	// 
	// Gets the last access time
	//
	
	public abstract long getLastAccessedTime();

	
}
