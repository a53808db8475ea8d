/*
 * Builds a MowblyFile from a JSON options object and fills in defaults for missing keys.
 */
package com.quadaza.mowbly.android.service;

import com.google.gson.JsonObject;

/**
 * Turns a page's file options {path, level, storageType} into a MowblyFile.
 */
public class MowblyFileServiceUtil {

	protected static final int DEFAULT_STORAGE_LEVEL = 0;

	public MowblyFile fromFileOptions(JsonObject options) {
		MowblyFile file = new MowblyFile();
		// A missing or JSON-null path leaves the path null, which getAbsoluteFile resolves to the
		// documents directory itself.
		if (options.has("path") && !options.get("path").isJsonNull()) {
			file.setPath(options.get("path").getAsString());
		}
		file.setStorageLevel(options.has("level") ? options.get("level").getAsInt() : DEFAULT_STORAGE_LEVEL);
		// The default 0 is FileService.INTERNAL_STORAGE.
		file.setStorageType(options.has("storageType") ? options.get("storageType").getAsInt() : 0);
		return file;
	}
}
