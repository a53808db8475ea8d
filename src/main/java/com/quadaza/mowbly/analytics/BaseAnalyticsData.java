/*
 * Holds the client and account analytics that subclasses fill in and turn into JSON.
 */
package com.quadaza.mowbly.analytics;

public abstract class BaseAnalyticsData implements AnalyticsData {

	protected ClientAnalytics mClientAnalytics;

	protected AccountAnalytics[] mAccountsAnalytics;
	
	public ClientAnalytics getClientAnalytics() {
		return mClientAnalytics;
	}

	/**
	 * Returns the stored array itself, which may be null if a subclass never set it.
	 */
	public AccountAnalytics[] getAllAccountsAnalytics() {
		return mAccountsAnalytics;
	}
	
	public abstract String toJsonString();

}
