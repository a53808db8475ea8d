/*
 * Per-account analytics: the account, its login count and its pack statistics.
 */
package com.quadaza.mowbly.analytics;

import com.quadaza.mowbly.accounts.Account;

public interface AccountAnalytics {

	public Account getAccount();
	
	public int getAccountLogins();
	
	public PackAnalytics[] getAllPackAnalytics();

}
