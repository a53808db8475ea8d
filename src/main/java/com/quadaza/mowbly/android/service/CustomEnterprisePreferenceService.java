/*
 * Tracks whether an account has logged in before, using a per-user preference
 * "<username>_firsttimelogin" written through the user-based preference setter. The key is absent
 * until setAccountFirstTime writes "true". Resetting writes null to clear it, and account cleanup
 * resets it so the next login is treated as a first one.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;

import com.quadaza.mowbly.android.accounts.UserAccount;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class CustomEnterprisePreferenceService extends EnterprisePreferenceService {
	
	@Inject
	public CustomEnterprisePreferenceService(@Named("Application") Context context) {
		super(context);
	}
	
	private String getAccountFirstTimeLoginKey(String username) {
		return username + "_firsttimelogin";
	}

	public boolean isAccountFirstTime(UserAccount account) {
    	// Only absence counts: any stored value, not just "true", means the account is not on its
    	// first login.
    	return getUserBasedAppPrefs(getAccountFirstTimeLoginKey(account.getUsername())) == null;
    }
	
    public void setAccountFirstTime(UserAccount account) {
    	setOrRemoveUserBasedPreferences(getAccountFirstTimeLoginKey(account.getUsername()), "true");
    }
    
    public void resetAccountFirstTime(UserAccount account) {
    	setOrRemoveUserBasedPreferences(getAccountFirstTimeLoginKey(account.getUsername()), null);
    }
	
    @Override
    public void cleanupAccount(UserAccount account) {
    	resetAccountFirstTime(account);
    	super.cleanupAccount(account);
    }
}
