/*
 * Describes a file request for FilesPolicy: read and write flags, a storage type taken from the
 * three constants, and the current internal and cache sizes used.
 */
package com.quadaza.mowbly.policy;

public interface FilesPolicyRequest extends PolicyRequest {
	public static final int INTERNAL_STORAGE = 0;
	public static final int EXTERNAL_STORAGE = 1;
	public static final int CACHE = 2;

	public abstract boolean isReadRequest();

	public abstract boolean isWriteRequest();
	
	public int getStorageType();

	public long getInternalStorageSizeUsed();

	public long getCacheStorageSizeUsed();
}
