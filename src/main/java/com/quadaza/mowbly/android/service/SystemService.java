/*
 * Installs and tracks the downloaded system package on Android, keeping the installed and
 * downloaded version and build in the preference service's System record. isUpdateAvailable
 * compares those two pairs. installSystem unzips the downloaded archive into a temporary
 * directory, swaps it in for the system directory, records the new version, and then preloads the
 * add-account page. The file, preference and API services arrive through setters and are used
 * without null checks, so they must be set before any of these methods run.
 */
package com.quadaza.mowbly.android.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.tasks.EnterprisePagesPreloadTask;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.android.util.ZipUtils;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.system.AbstractSystemManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class SystemService extends AbstractSystemManager {

	protected static final String TAG = "SystemManager";
	protected static final Logger logger = Logger.getLogger();

	protected EnterpriseFileService fileService;
	protected ApiService apiService;
	protected EnterprisePreferenceService preferenceService;
	protected Context context;

	public SystemService(Context context) {
		this.context = context;
	}

	public void setFileService(EnterpriseFileService fileService) {
		this.fileService = fileService;
	}

	public void setPreferenceService(EnterprisePreferenceService preferenceService) {
		this.preferenceService = preferenceService;
	}

	public void setApiService(ApiService apiService) {
		this.apiService = apiService;
	}

	@Override
	public boolean isSystemInstalled() {
		return preferenceService.getSystem().isInstalled();
	}

	@Override
	public com.quadaza.mowbly.system.System getSystem() {
		return preferenceService.getSystem();
	}

	@Override
	public boolean isUpdateAvailable() {
		com.quadaza.mowbly.system.System system = getSystem();
		// An update is pending when the version strings differ or the downloaded build is newer.
		// For example, installed "2.1" build 5 with downloaded "2.1" build 6 gives true, while
		// equal versions with downloaded build 4 give false.
		return !(system.getDownloadedVersion().equals(system.getVersion())) || system.getDownloadedBuild() > system.getBuild();
	}

	@Override
	public boolean installSystem(com.quadaza.mowbly.system.System system) {

		boolean returnStatus = false;

		publishProgress(context.getResources().getString(R.string.installing_system));

		try {

			int oldVersionExists = Mowbly.getPreferenceService().getOldversionCode();

			// Accounts of this app's account type are removed only on a first install, when no
			// system is installed and the stored old version code is 0.
			if (!isSystemInstalled() && oldVersionExists == 0) {

				// Remove existing accounts.
				logger.debug(TAG, "Checking existing accounts...");

				Account accounts[] = AccountManager.get(context).getAccounts();
                for (Account account : accounts) {
                    if (account.type.equals(context.getString(R.string.account_type))) {
                        // We have stale account. Remove it.
                        logger.debug(TAG, "Removing account...");
                        AccountManager.get(context).removeAccount(account, null, null);
                    }
                }
			}

			// Extract system to temp directory.
			logger.debug(TAG, "Extracting system to path " + fileService.getTempSystemDir().getAbsolutePath());

			// Extracting into the temporary directory first means that a failing unzip throws
			// before the existing system directory is deleted.
			ZipUtils.unzip(fileService.getSystem(), fileService.getTempSystemDir());

			// Now remove old directory.
			logger.debug(TAG, "Deleting existing system directory");

			fileService.deleteSystemDir();

			// Rename temp to system.
			logger.debug(TAG, "Moving system temp directory to system directory");

			// renameTo reports failure by returning false rather than throwing. Turning that into
			// an IOException sends it through the catch block's rollback.
			if (!fileService.getTempSystemDir().renameTo(fileService.getSystemDir())) {
				throw new IOException("Could not move the system temp directory to the system directory");
			}

			logger.info(TAG, "Installed system to path " + fileService.getSystemDir());

			// Copying the downloaded version and build into the installed fields makes
			// isUpdateAvailable false for this package once the record is saved.
			system.setInstalledOn();
			system.setVersion(system.getDownloadedVersion());
			system.setBuild(system.getDownloadedBuild());

			preferenceService.setSystem(system);

			returnStatus = true;

			// Update successful.
			logger.debug(TAG, "System updated to version " + system.getVersion() + "[Build: " + system.getBuild() + "]");
			logger.info(TAG, "Installing system successful");

			publishProgress(context.getResources().getString(R.string.installation_completed));

			// Adding preloading pages for add account support (on install of new system)
			ArrayList<Page> pagesToPreload = new ArrayList<Page>();
			pagesToPreload.add(Mowbly.createPage().setName(context.getString(R.string.page_add_account_name)).setUrl(
					context.getString(R.string.page_add_account_url)));

			// The cast requires the current page activity to be an EnterprisePageActivity, because
			// its tHandler is handed to the preload task.
			EnterprisePageActivity pageActivity = (EnterprisePageActivity) Mowbly.getPageActivity();

			EnterprisePagesPreloadTask pTask = EnterprisePagesPreloadTask.getInstance();
			pTask.preload(pagesToPreload, pageActivity.tHandler);

		} catch (IOException e) {

			// Reset downloaded version to the installed one.
			system.setDownloadedVersion(system.getVersion());
			system.setDownloadedBuild(system.getBuild());

			preferenceService.setSystem(system);

			logger.error(TAG, "Could not install system; Reason - " + e.getMessage());

			publishProgress(context.getResources().getString(R.string.installation_failed));

		} finally {

			// Delete temp working system dir.
			fileService.deleteTempSystemDir();

			// Delete downloaded system.
			fileService.deleteSystem();
		}

		return returnStatus;
	}

	@Override
	public boolean update() {
		publishProgress(context.getResources().getString(R.string.configuring_system));

		// This only posts a progress message before delegating, so the result is whatever the
		// superclass update returns.
		boolean systemUpdated = super.update();

		return systemUpdated;
	}

}
