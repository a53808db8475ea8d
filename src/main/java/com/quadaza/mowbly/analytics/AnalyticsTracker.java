package com.quadaza.mowbly.analytics;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.pack.Pack;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Contract for recording account logins, page exits and pack usage across page transitions;
 * reading login counts and per-pack launch JSON; and building, pushing and clearing the collected
 * analytics.
 */
public interface AnalyticsTracker {

	public void trackAccountLogin(Account account);

	public void trackPageExits(Account account, EnterprisePage enterprisePage);

	public void trackPackUsage(Account account,
							   EnterprisePage previousEnterprisePage,
							   EnterprisePage currentEnterprisePage,
							   boolean useCurrentPageEntryExpire);

	public int getAccountLogins(Account account);

	public JSONObject getLaunches(Account account, Pack pack);

	public AnalyticsData getAnalyticsData();

	/**
	 * Pushing can fail with an IOException.
	 */
	public void pushAnalytics() throws IOException;

	public void clearAnalytics();

}
