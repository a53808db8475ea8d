/*
 * Runs when the application moves to background: if an account is active, it stamps the PIN policy
 * time in the preference service. The foreground tasks later subtract that stamp from the current
 * time to check the PIN timeout.
 */
package com.quadaza.mowbly.android.tasks;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.log.Logger;

import java.io.IOException;

public class EnterpriseApplicationBackgroundTasks implements ApplicationTasks {

	protected EnterprisePreferenceService preferenceService;
	private static final Logger logger = Logger.getLogger();
	/**
	 * Static, so the name is shared by all instances and only changes when an active account is
	 * found.
	 */
	private static String userName;

	public EnterpriseApplicationBackgroundTasks() {

	}

	protected void setPinTimeStamp() throws IOException {
		EnterprisePreferenceService preferenceService = (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService();
		preferenceService.setPinPolicyTimeStamp();
	}

	@Override
	public void run() {
		try {
			UserAccount userAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
			// With no active account nothing is stamped, so the previous PIN policy timestamp
			// stays in place.
			if (userAccount != null) {
				userName = userAccount.getUsername();
				setPinTimeStamp();
			}
		} catch (IOException e) {
			logger.error("Enterprise Application Foreground Tasks", "failed for" + userName + ";Reason - " + e.getMessage());
		}

	}
}
