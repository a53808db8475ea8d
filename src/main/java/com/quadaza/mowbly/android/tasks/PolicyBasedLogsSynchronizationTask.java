/*
 * Pushes logs only when the client logs policy allows it, given the milliseconds since the last
 * successful push. synchronizedAt is written only after pushLogs returns, so a failed push keeps
 * the old time and the elapsed time keeps growing. A policy violation goes to the store's
 * violation handler instead of a push.
 */
package com.quadaza.mowbly.android.tasks;

import com.quadaza.mowbly.android.log.LogsPusher;
import com.quadaza.mowbly.policy.ClientLogsPolicy;
import com.quadaza.mowbly.policy.ClientLogsPolicyRequest;
import com.quadaza.mowbly.policy.PolicyStore;
import com.quadaza.mowbly.policy.PolicyViolationException;

import java.io.IOException;

public class PolicyBasedLogsSynchronizationTask extends LogsSynchronizationTask
{
	protected PolicyStore mPolicyStore;
	public PolicyBasedLogsSynchronizationTask(PolicyStore policyStore, LogsPusher logsPusher)
	{
		super(logsPusher);
		mPolicyStore = policyStore;
	}
	@Override
	protected Void doInBackground(Void... arguments)
	{
		ClientLogsPolicy clientLogsPolicy = mPolicyStore.getClientLogsPolicy();
		Object synchronizedAt = mPolicyStore.getClientPolicyAttribute(clientLogsPolicy, "synchronizedAt");
		// -1 when no push has been recorded yet; the stored value must be a Long.
		final long synchronizationElapsedTime = synchronizedAt == null ? -1L : (System.currentTimeMillis() - (Long)synchronizedAt);
		try
		{
			clientLogsPolicy.enforce(new ClientLogsPolicyRequest()
			{
				public long getElapsedTime()
				{
					return synchronizationElapsedTime;
				}
			});
			try
			{
				pushLogs();
				mPolicyStore.setClientPolicyAttribute(clientLogsPolicy, "synchronizedAt", System.currentTimeMillis());
			}
			catch (IOException exception)
			{
			}
		}
		catch (PolicyViolationException exception)
		{
			mPolicyStore.getPolicyViolationHandler().handle(clientLogsPolicy, exception);
		}
		return null;
	}
}
