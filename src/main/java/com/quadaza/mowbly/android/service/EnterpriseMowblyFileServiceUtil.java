/*
 * Turns page file options into enterprise file handles and paths. fromFileOptions lets the parent
 * parse the options and wraps the result. The path and file methods then look up the pack that
 * owns the page for the user and bind the username and pack to the handle. They resolve it through
 * EnterpriseMowblyFile, so a path that escapes its storage directory raises
 * IllegalArgumentException.
 */
package com.quadaza.mowbly.android.service;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.pack.Pack;
import com.google.gson.JsonObject;

import java.io.File;

public class EnterpriseMowblyFileServiceUtil extends MowblyFileServiceUtil {
	
	protected static final int DEFAULT_STORAGE_LEVEL = EnterpriseFileService.LEVEL_PACK;
	
	@Override
	public EnterpriseMowblyFile fromFileOptions(JsonObject options) {
		// The wrapper copies only the path, level and type; the username and pack are bound by the
		// methods below.
		return fromMowblyFile(super.fromFileOptions(options));
	}
	
	public EnterpriseMowblyFile fromMowblyFile(MowblyFile mowblyFile) {
		EnterpriseMowblyFile enterpriseMowblyFile = new EnterpriseMowblyFile(mowblyFile);
		return enterpriseMowblyFile;
	}
	
	public String getPathForFileOptions(JsonObject options, String username, EnterprisePage page) {
		EnterprisePreferenceService preferenceService = (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService();
		Pack pack = preferenceService.getAccountPagePack(username, page);
		EnterpriseMowblyFile file = fromFileOptions(options);
		file.setUsername(username).setPack(pack);
		return file.getAbsolutePath();
	}
	
	public String getPathForFileOptions(JsonObject options, UserAccount account, EnterprisePage page) {
		// A null account is resolved as the anonymous user.
		String username = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
		return getPathForFileOptions(options, username, page);
	}
	
	public File getFileForOptions(JsonObject options, UserAccount account, EnterprisePage page) {
		String username = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
		EnterprisePreferenceService preferenceService = (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService();
		// Does the same lookup as getPathForFileOptions but returns the File instead of its path.
		Pack pack = preferenceService.getAccountPagePack(username, page);
		EnterpriseMowblyFile file = fromFileOptions(options);
		file.setUsername(username).setPack(pack);
		return file.getAbsoluteFile();
	}

}
