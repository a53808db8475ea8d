package com.quadaza.mowbly.android.service;

import java.io.File;

/**
 * A file a page names by path, storage level and storage type. The base resolves the path
 * inside the app's documents directory of that storage type.
 */
public class MowblyFile {

	protected String path;
	protected int storageLevel;
	protected int storageType;

	public MowblyFile() {
	}

	public MowblyFile(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public MowblyFile setPath(String path) {
		this.path = path;
		return this;
	}

	public int getStorageLevel() {
		return storageLevel;
	}

	public MowblyFile setStorageLevel(int storageLevel) {
		this.storageLevel = storageLevel;
		return this;
	}

	public int getStorageType() {
		return storageType;
	}

	public MowblyFile setStorageType(int storageType) {
		this.storageType = storageType;
		return this;
	}

	public File getAbsoluteFile() {
		File root = com.quadaza.mowbly.android.Mowbly.getFileService().getDocumentsDir(storageType);
		return path == null ? root : new File(root, path);
	}

	public String getAbsolutePath() {
		return getAbsoluteFile().getAbsolutePath();
	}
}
