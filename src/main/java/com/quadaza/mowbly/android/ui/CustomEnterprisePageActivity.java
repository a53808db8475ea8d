package com.quadaza.mowbly.android.ui;

import android.content.Intent;
import android.os.AsyncTask;

import com.quadaza.mowbly.accounts.AuthenticationException;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.service.CustomEnterprisePackManager;
import com.quadaza.mowbly.android.service.CustomEnterprisePreferenceService;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.pack.PackException;

import java.util.List;
import java.util.Vector;

public class CustomEnterprisePageActivity extends EnterprisePageActivity {	
	
	@Override
	protected Intent getSplashIntent() {
		return new Intent(this, CustomEnterpriseSplashActivity.class);	
	}
	
	@Override
	public void onVersionChange(int fromVersion, int toVersion) {
		// Version 0 marks a first install, so the reset below runs only on an upgrade. The
		// inherited handling always runs afterwards.
		if (fromVersion != 0) {
			//If it is not first time update, reset the system in the installer and download the pack
			List<UserAccount> accounts = EnterpriseMowbly.getUserAccountManager().getAccounts();
			CustomEnterprisePreferenceService prefService = (CustomEnterprisePreferenceService)EnterpriseMowbly.getPreferenceService();
			
			// Null entries are skipped. Each account gets its first-time flag reset and its own
			// background pack install.
			for (UserAccount account : accounts) {
				if (account != null) {
					prefService.resetAccountFirstTime(account);
					new UpdatepackTask(account).execute();
				}			
			}
			
			// If a system exists, preferences get a new System object in its place.
			if (this.systemService.getSystem() != null) {
				prefService.setSystem(new com.quadaza.mowbly.system.System());
			}
			clearPageViewsCache();
		}
		super.onVersionChange(fromVersion, toVersion);
	}	
	
	public class UpdatepackTask extends AsyncTask<Void, Boolean, Boolean> {

		UserAccount account;

		UpdatepackTask(UserAccount account) {
			this.account = account;
		}

		@Override
		protected Boolean doInBackground(final Void... args) {
			CustomEnterprisePackManager packManager = (CustomEnterprisePackManager) EnterpriseMowbly.getPackManager();
			try {
				// Any authentication or pack failure stops the loop, so later packs stay
				// uninstalled and the task returns false.
				// getAvailablePacks gives null when there are no packs: nothing to install then.
				Vector<Pack> packs = packManager.getAvailablePacks(account);
				for (Pack pack : packs != null ? packs : new Vector<Pack>()) {
					packManager.installLocalPack(pack, account);
				}
				return true;
			} catch (AuthenticationException e) {
				e.printStackTrace();
			} catch (PackException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

		}
	}

}
