/*
 * Pushes system analytics only when the system analytics policy allows it, supplying the
 * milliseconds since the last recorded push, or -1 if there is none. The timestamp is refreshed
 * only after pushAnalytics returns. An IOException is dropped and keeps the old timestamp, and a
 * violation goes to the store's violation handler.
 */
package com.quadaza.mowbly.android.tasks;

import com.quadaza.mowbly.analytics.AnalyticsTracker;
import com.quadaza.mowbly.policy.PolicyStore;
import com.quadaza.mowbly.policy.PolicyViolationException;
import com.quadaza.mowbly.policy.SystemAnalyticsPolicy;
import com.quadaza.mowbly.policy.SystemAnalyticsPolicyRequest;

import java.io.IOException;

public class PolicyBasedSystemAnalyticsSynchronizationTask extends SystemAnalyticsSynchronizationTask
{
	protected PolicyStore mPolicyStore;
	public PolicyBasedSystemAnalyticsSynchronizationTask(PolicyStore policyStore, AnalyticsTracker analyticsTracker)
	{
		super(analyticsTracker);
		mPolicyStore = policyStore;
	}
	@Override
	protected Void doInBackground(Void... arguments)
	{
		SystemAnalyticsPolicy systemAnalyticsPolicy = mPolicyStore.getSystemAnalyticsPolicy();
		Object synchronizedAt = mPolicyStore.getClientPolicyAttribute(systemAnalyticsPolicy, "synchronizedAt");
		// For example, a stored 5000 read at 65000 gives 60000 ms elapsed.
		final long synchronizationElapsedTime = synchronizedAt == null ? -1L : (System.currentTimeMillis() - (Long)synchronizedAt);
		try
		{
			systemAnalyticsPolicy.enforce(new SystemAnalyticsPolicyRequest()
			{
				public long getElapsedTime()
				{
					return synchronizationElapsedTime;
				}
			});
			try
			{
				pushAnalytics();
				mPolicyStore.setClientPolicyAttribute(systemAnalyticsPolicy, "synchronizedAt", System.currentTimeMillis());
			}
			catch (IOException exception)
			{
			}
		}
		catch (PolicyViolationException exception)
		{
			mPolicyStore.getPolicyViolationHandler().handle(systemAnalyticsPolicy, exception);
		}
		return null;
	}
}
