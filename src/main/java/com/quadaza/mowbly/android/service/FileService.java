package com.quadaza.mowbly.android.service;

import android.content.Context;
import android.util.Base64;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's files: its directories, text and binary reads and writes, copies, sizes and
 * deletion.
 */
public class FileService {

	/** Documents directories by storage type. */
	public static final int INTERNAL_STORAGE = 0;
	public static final int EXTERNAL_STORAGE = 1;
	public static final int CACHE = 2;

	protected Context context;

	@Inject
	public FileService(@Named("Application") Context context) {
		this.context = context;
	}

	public File getAppDir() {
		return context.getFilesDir();
	}

	public void cleanup() {
	}

	/**
	 * Deletes every file of the app except its native libraries; shared preferences go only when
	 * oldAppInstalled is set.
	 */
	public void wipeData(boolean oldAppInstalled) {
		File dataDir = context.getFilesDir().getParentFile();
		String[] names = dataDir.list();
		if (names == null) {
			return;
		}
		for (String name : names) {
			if (!name.equals("lib") && (oldAppInstalled || !name.equals("shared_prefs"))) {
				deleteDir(new File(dataDir, name));
			}
		}
	}

	/**
	 * Deletes the file or directory with all it holds; true when nothing is left of it.
	 */
	public boolean delete(File file) {
		deleteDir(file);
		return !file.exists();
	}

	public void deleteDir(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		file.delete();
	}

	public File createDirectoryIfNotExists(File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public String read(String path) throws IOException {
		return new String(readBytes(new File(path)), StandardCharsets.UTF_8);
	}

	public boolean write(String path, String content, boolean append) throws IOException {
		return writeBytes(new File(path), content.getBytes(StandardCharsets.UTF_8), append);
	}

	/**
	 * Reads a binary file as Base64 text.
	 */
	public String readData(String path) throws IOException {
		return Base64.encodeToString(readBytes(new File(path)), Base64.NO_WRAP);
	}

	/**
	 * Writes Base64 text as the bytes it encodes.
	 */
	public boolean writeData(String path, String content, boolean append) throws IOException {
		return writeBytes(new File(path), Base64.decode(content, Base64.DEFAULT), append);
	}

	private byte[] readBytes(File file) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(new FileInputStream(file), out);
		return out.toByteArray();
	}

	private boolean writeBytes(File file, byte[] bytes, boolean append) throws IOException {
		if (file.getParentFile() != null) {
			createDirectoryIfNotExists(file.getParentFile());
		}
		FileOutputStream out = new FileOutputStream(file, append);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
		return true;
	}

	/**
	 * Copies the input to the output and closes the input.
	 */
	public void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} finally {
			in.close();
		}
	}

	public File getDocumentsDir(int storageType) {
		File dir;
		if (storageType == EXTERNAL_STORAGE && context.getExternalFilesDir(null) != null) {
			dir = new File(context.getExternalFilesDir(null), "documents");
		} else if (storageType == CACHE) {
			dir = new File(context.getCacheDir(), "documents");
		} else {
			dir = new File(context.getFilesDir(), "documents");
		}
		return createDirectoryIfNotExists(dir);
	}

	/**
	 * Bytes held by the file or directory; 0 when it does not exist.
	 */
	public long folderSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += folderSize(child);
			}
		}
		return size;
	}

	public File getLogsFile() {
		return new File(createDirectoryIfNotExists(new File(context.getFilesDir(), "logs")), "logs.txt");
	}

	public void truncate(File file) throws IOException {
		new FileOutputStream(file, false).close();
	}

	public void clearCacheFiles() {
		File[] children = context.getCacheDir().listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
	}
}
