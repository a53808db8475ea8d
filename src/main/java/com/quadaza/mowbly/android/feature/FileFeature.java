/*
 * Exposes file and folder operations to pages through annotated async methods. Each method first
 * turns the page's path and options into an absolute File via getAbsoluteFile, which hands both to
 * the app's file-service utility. It then either asks File directly (existence checks, listing,
 * single-file delete) or delegates to the shared FileService (folder creation and deletion,
 * reading, writing, sizes). IOExceptions from those calls are caught and become failed responses
 * carrying the exception message.
 */
package com.quadaza.mowbly.android.feature;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.service.FileService;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;

import java.io.File;
import java.io.IOException;

/**
 * Files and folders for pages. A path is resolved with the options {level, storageType}; each
 * answer is code 1 with its result, or code 0 with the error.
 */
public class FileFeature extends BaseFeature {

	public static final String NAME = "file";

	/**
	 * Cached FileService: null until getFileService first runs, then reused for every later call.
	 */
	protected FileService fileService;

	public FileFeature() {
		super(NAME);
	}

	/**
	 * Both arguments are ignored. Every call returns the same cached service, and it is fetched
	 * from Mowbly only while the field is still null.
	 */
	protected FileService getFileService(String path, String storageTypeStr) {
		if (fileService == null) {
			fileService = Mowbly.getFileService();
		}
		return fileService;
	}

	protected FileService getFileService() {
		return getFileService(null, null);
	}

	protected File getAbsoluteFile(String path, JsonObject options) {
		// Writes the path into the caller's options object, replacing any "path" it already held.
		// Options must therefore be non-null and is changed as a side effect. The util then
		// resolves path, level and storageType together.
		options.addProperty("path", path);
		return Mowbly.getMowblyFileServiceUtil().fromFileOptions(options).getAbsoluteFile();
	}

	protected String getAbsolutePath(String path, JsonObject options) {
		return getAbsoluteFile(path, options).getAbsolutePath();
	}

	@Method(async = true, args = {@Argument(name = "path", type = String.class), @Argument(name = "options", type = JsonObject.class)})
	public Response getRootDirectory(String path, JsonObject options) {
		// The path argument is ignored: "/" is resolved against the given options, giving the root
		// of the chosen level and storage.
		return Responses.ok(getAbsolutePath("/", options));
	}

	@Method(async = true, args = {@Argument(name = "path", type = String.class), @Argument(name = "options", type = JsonObject.class)})
	public Response testDirExists(String path, JsonObject options) {
		// isDirectory is false both when nothing exists there and when the path names a plain
		// file.
		return Responses.ok(getAbsoluteFile(path, options).isDirectory());
	}

	@Method(async = true, args = {@Argument(name = "path", type = String.class), @Argument(name = "options", type = JsonObject.class)})
	public Response testFileExists(String path, JsonObject options) {
		return Responses.ok(getAbsoluteFile(path, options).isFile());
	}

	/**
	 * The folder's path, creating it when missing.
	 */
	@Method(async = true, args = {@Argument(name = "path", type = String.class), @Argument(name = "options", type = JsonObject.class)})
	public Response getDirectory(String path, JsonObject options) {
		// Success is judged by the returned File being a directory afterwards, so an existing
		// folder counts as success just like a newly made one.
		File dir = getFileService().createDirectoryIfNotExists(getAbsoluteFile(path, options));
		return dir.isDirectory() ? Responses.ok(dir.getAbsolutePath()) : Responses.failed("Cannot create the folder " + path);
	}

	/**
	 * The file's path, creating it (empty) when missing.
	 */
	@Method(async = true, args = {@Argument(name = "path", type = String.class), @Argument(name = "options", type = JsonObject.class)})
	public Response getFile(String path, JsonObject options) {
		File file = getAbsoluteFile(path, options);
		try {
			// The parent folder is made first because createNewFile throws IOException when the
			// parent is missing.
			getFileService().createDirectoryIfNotExists(file.getParentFile());
			// Returns false without touching the file if it already exists. That result is
			// ignored, so an existing file keeps its content and its path is still returned.
			file.createNewFile();
			return Responses.ok(file.getAbsolutePath());
		} catch (IOException e) {
			return Responses.failed(e.getMessage());
		}
	}

	@Method(async = true, args = {@Argument(name = "path", type = String.class), @Argument(name = "options", type = JsonObject.class)})
	public Response deleteDirectory(String path, JsonObject options) {
		File dir = getAbsoluteFile(path, options);
		// A plain file at the path is reported as missing rather than deleted; deleteFile handles
		// that case.
		if (!dir.isDirectory()) {
			return Responses.failed("No folder " + path);
		}
		// The result is whatever FileService.delete returns, sent inside a successful response.
		return Responses.ok(getFileService().delete(dir));
	}

	@Method(async = true, args = {@Argument(name = "path", type = String.class), @Argument(name = "options", type = JsonObject.class)})
	public Response deleteFile(String path, JsonObject options) {
		File file = getAbsoluteFile(path, options);
		if (!file.isFile()) {
			return Responses.failed("No file " + path);
		}
		// If File.delete fails, the response still goes through ok with result false rather than
		// as a failure.
		return Responses.ok(file.delete());
	}

	@Method(async = true, args = {@Argument(name = "path", type = String.class), @Argument(name = "options", type = JsonObject.class)})
	public Response read(String path, JsonObject options) {
		try {
			return Responses.ok(getFileService().read(getAbsolutePath(path, options)));
		} catch (IOException e) {
			return Responses.failed(e.getMessage());
		}
	}

	/**
	 * A binary file as Base64 text.
	 */
	@Method(async = true, args = {@Argument(name = "path", type = String.class), @Argument(name = "options", type = JsonObject.class)})
	public Response readData(String path, JsonObject options) {
		try {
			return Responses.ok(getFileService().readData(getAbsolutePath(path, options)));
		} catch (IOException e) {
			return Responses.failed(e.getMessage());
		}
	}

	/**
	 * Writes the text; with append set it goes after what the file holds.
	 */
	@Method(async = true, args = {@Argument(name = "path", type = String.class), @Argument(name = "fileContent", type = String.class),
			@Argument(name = "mode", type = boolean.class), @Argument(name = "options", type = JsonObject.class)})
	public Response write(String path, String content, boolean append, JsonObject options) {
		try {
			// The boolean that the page passes as "mode" arrives here as append and is handed on
			// unchanged.
			return Responses.ok(getFileService().write(getAbsolutePath(path, options), content, append));
		} catch (IOException e) {
			return Responses.failed(e.getMessage());
		}
	}

	/**
	 * Writes the bytes that the Base64 text holds.
	 */
	@Method(async = true, args = {@Argument(name = "path", type = String.class), @Argument(name = "fileContent", type = String.class),
			@Argument(name = "mode", type = boolean.class), @Argument(name = "options", type = JsonObject.class)})
	public Response writeData(String path, String content, boolean append, JsonObject options) {
		try {
			return Responses.ok(getFileService().writeData(getAbsolutePath(path, options), content, append));
		} catch (IOException e) {
			return Responses.failed(e.getMessage());
		}
	}

	/**
	 * The folder's entries as [{name, path, isDirectory, size, lastModified}].
	 */
	@Method(async = true, args = {@Argument(name = "path", type = String.class), @Argument(name = "options", type = JsonObject.class)})
	public Response getFilesJSONString(String path, JsonObject options) {
		// listFiles returns null when the path is not a directory or cannot be read, and that is
		// reported as a missing folder. An empty folder gives an empty array instead.
		File[] files = getAbsoluteFile(path, options).listFiles();
		if (files == null) {
			return Responses.failed("No folder " + path);
		}
		JsonArray list = new JsonArray();
		for (File file : files) {
			JsonObject entry = new JsonObject();
			entry.addProperty("name", file.getName());
			entry.addProperty("path", file.getAbsolutePath());
			entry.addProperty("isDirectory", file.isDirectory());
			// folderSize is asked for every entry, files included, so each size is whatever the
			// service computes for that entry.
			entry.addProperty("size", getFileService().folderSize(file));
			// Milliseconds since the epoch, or 0 when the time is unavailable.
			entry.addProperty("lastModified", file.lastModified());
			list.add(entry);
		}
		// The array is sent as JSON text, so the page receives a string to parse rather than an
		// object. Entries keep the order listFiles returns, which is not sorted.
		return Responses.ok(list.toString());
	}
}
