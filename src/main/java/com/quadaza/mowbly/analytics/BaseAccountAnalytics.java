/*
 * Mutable per-account analytics record: the login count is set, and pack statistics are appended
 * one at a time, then read back as an array.
 */
package com.quadaza.mowbly.analytics;

import com.quadaza.mowbly.accounts.Account;

import java.util.Vector;

public class BaseAccountAnalytics implements AccountAnalytics {

	protected Account mAccount;

	protected int mAccountLogins;

	/**
	 * Starts empty, so the getter yields an empty array rather than null.
	 */
	protected Vector<PackAnalytics> mPackAnalytics;

	public BaseAccountAnalytics(Account account) {
		mPackAnalytics = new Vector<PackAnalytics>();
		mAccount = account;
	}
	
	public void setAccountLogins(int accountLogins) {
		mAccountLogins = accountLogins;
	}
	
	public void addPackAnalytics(PackAnalytics packAnalytics) {
		mPackAnalytics.addElement(packAnalytics);
	}
	
	public Account getAccount() {
		return mAccount;
	}
	
	public int getAccountLogins() {
		return mAccountLogins;
	}

	/**
	 * Copies the list into a new array of its exact size, so changing the returned array does not
	 * change the stored list.
	 */
	public PackAnalytics[] getAllPackAnalytics() {
		PackAnalytics[] analytics = new PackAnalytics[mPackAnalytics.size()];
		mPackAnalytics.copyInto(analytics);
		return analytics;
	}

}
