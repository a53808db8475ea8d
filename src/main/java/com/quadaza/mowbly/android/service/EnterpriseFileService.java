/*
 * Lays out the enterprise app's files under an "Application" directory in internal storage. Under
 * it sit the system archive at "__updates/mowbly.zip", the extracted "system" directory and a
 * "system_tmp" directory. There is also one directory per username, holding a client-space
 * directory with its "__updates/<packId>.pack" files and one expanded directory per pack name. A
 * separate tree of per-user documents hangs off the parent's documents directories, ordered by
 * level, then space, then pack id. Null accounts map to the anonymous name throughout, and the
 * cleanup methods delete these same paths.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.pack.Pack;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.IOException;

public class EnterpriseFileService extends FileService{
	
	/**
	 * Names both the system updates directory and each account's pack updates directory.
	 */
	public static final String UPDATES = "__updates";
	
	/**
	 * Storage level that makes EnterpriseMowblyFile resolve paths inside a pack's own documents
	 * directory.
	 */
	public static final int LEVEL_PACK = 0;
	
	@Inject
	public EnterpriseFileService(@Named("Application") Context context) {
		super(context);
	}
	
	@Override
	public void cleanup() {
		// The parent cleans up first, and then the whole Application tree, including every
		// account, is removed.
		super.cleanup();
		delete(getAppDir());
	}
	
	@Override
	public File getAppDir() {
		// Every path in this class descends from here; for example, the extracted system is at
		// <files dir>/Application/system.
		File appDir = new File(context.getFilesDir(), "Application");
		return createDirectoryIfNotExists(appDir);
	}

	/**
	 * Gets the directory for system updates
	 * @return
	 */
	public File getSystemUpdatesDir() {
		final File systemUpdateDir = new File(getAppDir(), UPDATES);
		return createDirectoryIfNotExists(systemUpdateDir);
	}

	/**
	 * Gets the system
	 */
	public File getSystem() {
		return new File(getSystemUpdatesDir(), "mowbly.zip");
	}
	
	/**
	 * Deletes the system file
	 * @return
	 */
	public boolean deleteSystem() {
		return delete(getSystem());
	}
	
	/**
	 * Returns the extracted system directory
	 * @return
	 */
	public File getSystemDir() {
		File systemDir = new File(getAppDir(), "system");
		return createDirectoryIfNotExists(systemDir);
	}
	
	/**
	 * Returns a temporary system directory
	 * @return
	 */
	public File getTempSystemDir() {
		File systemDir = new File(getAppDir(), "system" + "_tmp");
		return createDirectoryIfNotExists(systemDir);
	}
	
	/**
	 * Delete temporary system directory
	 * @return
	 */
	public boolean deleteTempSystemDir() {
		return delete(getTempSystemDir());
	}
	
	/**
	 * Delete System directory
	 * @return
	 */
	public boolean deleteSystemDir() {
		return delete(getSystemDir());
	}
	
	private File getAccountDir(String username) {
		File accountDir = new File(getAppDir(), username);
		return createDirectoryIfNotExists(accountDir);
	}
	
	private File getAccountDir(UserAccount account) {
		// A null account resolves to the anonymous user's directory instead of failing.
		String username = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
		return getAccountDir(username);
	}
	
	private File getAccountSpaceDir(String username, String space) {
		File accountSpaceDir = new File(getAccountDir(username), space);
		return createDirectoryIfNotExists(accountSpaceDir);
	}
	
	/**
	 * The pack argument is not consulted, so all of a user's packs share one client-space
	 * directory, <app>/<user>/<client space>.
	 */
	private File getAccountSpaceDir(UserAccount account, Pack pack) {
		String username = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
		final String anonymousSpace = EnterpriseMowbly.getClientSpace();
		return getAccountSpaceDir(username, anonymousSpace);
	}
	
	/**
	 * Returns the directory for updates
	 * @param account
	 * @param pack
	 * @return
	 */
	private File getAccountPackUpdatesDir(UserAccount account, Pack pack) {
		File updatesDir = new File(getAccountSpaceDir(account, pack), UPDATES);
		return createDirectoryIfNotExists(updatesDir);
	}
	
	/**
	 * Returns the pack file for specified pack
	 * @param account
	 * @param pack
	 * @return
	 */
	public File getAccountPack(UserAccount account, Pack pack) {
		// The file is named by pack id, so pack id 42 gives "42.pack", while the expanded
		// directory is named by pack name.
		File packFile = new File(getAccountPackUpdatesDir(account, pack), pack.getPackId() + ".pack");
		return packFile;
	}
	
	/**
	 * Return the directory where the pack is expanded
	 * @param account
	 * @param pack
	 * @return
	 */
	public File getAccountPackDir(UserAccount account, Pack pack) {
		File packDir = new File(getAccountSpaceDir(account, pack), pack.getName());
		return createDirectoryIfNotExists(packDir);
	}
	
	/**
	 * Deletes the pack file
	 * @param account
	 * @param pack
	 * @return
	 */
	public boolean deleteAccountPack(UserAccount account, Pack pack) {
		return delete(getAccountPack(account, pack));
	}
	
	/**
	 * Deletes the pack directory
	 * @param account
	 * @param pack
	 * @return
	 */
	public boolean deleteAccountPackDir(UserAccount account, Pack pack) {
		return delete(getAccountPackDir(account, pack));
	}
	
	/**
	 * Reads the configuration of the expanded pack
	 * @param account
	 * @param pack
	 * @return
	 * @throws IOException 
	 */
	public JsonObject getAccountPackConfig(UserAccount account, Pack pack)
		throws IOException {
		// The configuration sits at the root of the expanded pack directory.
		File configFileForPack = new File(getAccountPackDir(account, pack), "mowbly.cfg");
		if(!configFileForPack.exists()) {
			throw new IOException("Could not read pack configuration");
        }
		try {
			// read is virtual, so a subclass such as CryptoEnterpriseFileService decrypts the text
			// before it is parsed here.
			String content = read(configFileForPack.getAbsolutePath());
			JsonParser parser = new JsonParser();
			JsonElement cfgElement = parser.parse(content);
            JsonObject  cfgJSON    = cfgElement.getAsJsonObject();
            return cfgJSON;
		} catch (JsonSyntaxException jse) {
			throw new IOException("Could not read pack configuration");
		} catch (IllegalStateException ise) {
			throw new IOException("Could not read pack configuration");
		}
	}
	
	/**
	 * Reads the pages listed in the pack configuration
	 * @param account
	 * @param pack
	 * @return
	 * @throws IOException 
	 */
	public JsonArray getAccountPackPages(UserAccount account, Pack pack)
		throws IOException {
		JsonObject cfgJSON = getAccountPackConfig(account, pack);
		final String KEY_PAGES = "pages";
		// A config without "pages" makes get return null, and this line then throws
		// NullPointerException; a value that is not an array throws IllegalStateException. Neither
		// is turned into an IOException.
		JsonArray pages  = cfgJSON.get(KEY_PAGES).getAsJsonArray();
		return pages;
	}
	
	private File getAccountDocumentsDir(String username, int level) {
		// The level selects which of the parent's documents directories holds the per-user tree;
		// callers in this class use levels 0 and 1.
		File documentsDir = getDocumentsDir(level);
		File accountDocumentsDir = new File(documentsDir, username);
		return createDirectoryIfNotExists(accountDocumentsDir);
	}
	
	public File getAccountApplicationDocumentsDir(String username, String space, int level) {
		File accountDocumentsDir = getAccountDocumentsDir(username, level);
		File accountSpaceDocumentsDir = new File(accountDocumentsDir, space); 
		return createDirectoryIfNotExists(accountSpaceDocumentsDir);
	}
	
	public File getAccountPackDocumentsDir(String username, String space, long packId, int level) {
		File accountSpaceDocumentsDir = getAccountApplicationDocumentsDir(username, space, level);
		// The pack id in decimal becomes the directory name, giving for example
		// <documents>/<user>/<space>/42.
		File accountPackDocumentsDir = new File(accountSpaceDocumentsDir, String.valueOf(packId));
		return createDirectoryIfNotExists(accountPackDocumentsDir);
	}
	
	public File getAccountPackDocumentsDir(String username, Pack pack, int level) {
		// Takes the space from the pack itself, while getAccountSpaceDir and
		// EnterpriseMowblyFile.setPack use the client space.
		return getAccountPackDocumentsDir(username, pack.getSpace(), pack.getPackId(), level);
	}
	
	public void clearAccountPackDocuments(String username, String space, long packId) {
		// Both documents levels, 0 and 1, are cleared.
		delete(getAccountPackDocumentsDir(username, space, packId, 0));
		delete(getAccountPackDocumentsDir(username, space, packId, 1));
	}
	
	public void clearAccountPackDocuments(UserAccount account, Pack pack) {
		String username = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
		clearAccountPackDocuments(username, pack.getSpace(), pack.getPackId());
	}
	
	public void clearAccountDocuments(UserAccount account) {
		String username = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
		delete(getAccountDocumentsDir(username, 0));
		delete(getAccountDocumentsDir(username, 1));
	}
	
	public void cleanupAccount(UserAccount account) {
		// Removes both the account's Application subtree and its documents at both levels.
		delete(getAccountDir(account));
		clearAccountDocuments(account);
	}
	
	/**
	 * Wipe all data for the app including all accounts.
	 * 
	 * The "lib" directory is always kept; "shared_prefs" is deleted only
	 * when the flag is set.
	 */
	@Override
	public void wipeData(boolean oldAppInstalled) {
		File cacheFile = context.getCacheDir();
		// The parent of the cache directory is the app's private data directory, so every
		// top-level entry there is a candidate for deletion.
		File internalStorageDirectoryPath = new File(cacheFile.getParent());
		
		if (internalStorageDirectoryPath.exists()) {
			String dirs[] = internalStorageDirectoryPath.list();
			for (String dir : dirs) {
				if (dir.equals("lib")) {
					continue;
				} else if (dir.equals("shared_prefs") && !oldAppInstalled) { 
					continue;
				}
				deleteDir(new File(internalStorageDirectoryPath, dir));
			}
		}
	}
	
}
