/*
 * Splash activity whose installation task logs a debug message and then runs the inherited
 * enterprise installation unchanged.
 */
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
			// The log line is written on the background thread before installation starts.
			Logger.getLogger().debug("SystemManager", "Installing local system");
			return super.doInBackground(params);
		}
	}
}
