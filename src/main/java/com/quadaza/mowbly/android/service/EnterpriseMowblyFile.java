/*
 * A file handle for pages that resolves relative paths into per-user, per-pack storage. Callers
 * set the username, space and pack id through chainable setters. getAbsoluteFile then picks a base
 * directory from the storage level and type, joins the path to it, and refuses any result that
 * escapes that base. The file service is fetched once when the class loads, so EnterpriseMowbly
 * must already hold an EnterpriseFileService at that point.
 */
package com.quadaza.mowbly.android.service;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.pack.Pack;

import java.io.File;
import java.io.IOException;

public class EnterpriseMowblyFile extends MowblyFile {

	protected static final EnterpriseFileService fileService = (EnterpriseFileService) EnterpriseMowbly.getFileService();
	
	private String username = null;
	private String space = null;
	/**
	 * Until setPack or setPackId runs, paths resolve under the anonymous pack id.
	 */
	private long packId = EnterpriseMowbly.AnonymousId;
	
	public EnterpriseMowblyFile() {
		super();
		storageLevel = EnterpriseFileService.LEVEL_PACK;
	}
	
	/**
	 * Copies the path, level and type, but not the username, space or pack id, which the caller
	 * must set afterwards.
	 */
	public EnterpriseMowblyFile(MowblyFile mowblyFile){
		super();
		this.setPath(mowblyFile.getPath());
        this.setStorageLevel(mowblyFile.getStorageLevel());
        this.setStorageType(mowblyFile.getStorageType());
	}
	
	public EnterpriseMowblyFile(String path){
		super(path);
	}
	
	public EnterpriseMowblyFile setUsername(String username) {
		this.username = username;
		return this;
	}
	
	public EnterpriseMowblyFile setAccount(UserAccount account) {
		String username = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
		return setUsername(username);
	}
	
	public EnterpriseMowblyFile setSpace(String space) {
		this.space = space;
		return this;
	}
	
	public EnterpriseMowblyFile setPackId(long packId) {
		this.packId = packId;
		return this;
	}
	
	public EnterpriseMowblyFile setPack(Pack pack) {
		// The space always comes from the client space, whatever space the pack itself records.
		String space = EnterpriseMowbly.getClientSpace();
		this.setSpace(space);
		long packId = pack != null ? pack.getPackId() : EnterpriseMowbly.AnonymousId;
		return setPackId(packId);
	}
	
	@Override
	public File getAbsoluteFile() {
		int level = getStorageLevel();
		int type = getStorageType();
		String path = getPath();
		// Level 2 is a full path, level 3 the documents directory
		if (level == 2) {
			return new File(path);
		} else {
			File appDir;
			if (level == 3) {
				appDir = fileService.getDocumentsDir(type);
			} else {
				if (level == EnterpriseFileService.LEVEL_PACK) {
					// The storage type is passed as the documents level, so the type chooses
					// between the two documents trees.
					appDir = fileService.getAccountPackDocumentsDir(username, space, packId, type);
				} else {
					appDir = fileService.getAccountApplicationDocumentsDir(username, space, type);
				}
			}
			// A null path or "/" means the base directory itself.
			if (path != null && ! path.equals("/")) {
				File file = new File(appDir, path);
				if (!isWithin(appDir, file)) {
					throw new IllegalArgumentException("Path is outside the storage directory");
				}
				return file;
			} else {
				return appDir;
			}
		}
	}
	
	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Canonical paths resolve ".." and links. The trailing separator stops a sibling with
			// a shared prefix from passing: base /d/ab does not contain /d/abc/x, and "../z" under
			// /d/ab resolves to /d/z and is rejected.
			return filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			// If the canonical paths cannot be computed, the file counts as outside, so
			// getAbsoluteFile throws.
			return false;
		}
	}
	
}
