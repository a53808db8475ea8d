package com.quadaza.mowbly.android.ui;

import com.quadaza.mowbly.log.Logger;

public class CustomEnterpriseSplashActivity extends EnterpriseSplashActivity {

	@Override
	protected InstallationTask createInstallationTask() {
		return new CustomEnterpriseInstallationTask();
	}	
	
	protected class CustomEnterpriseInstallationTask extends EnterpriseInstallationTask {
		@Override
		protected Boolean doInBackground(Void... params) {
			Logger.getLogger().debug("SystemManager", "Installing local system");
			// Without an installed system, the local system update replaces the inherited
			// installation and its result is returned.
			if(!systemService.isSystemInstalled()) {
				return this.systemService.update();
			}
			return super.doInBackground(params);
		}
	}
}
