/*
 * Clears cache files only when the client files policy allows it, passing the policy the
 * milliseconds since the last clear. A violation goes to the store's violation handler and nothing
 * is cleared. After a permitted clear, the current time is stored as cacheClearedAt for the next
 * run.
 */
package com.quadaza.mowbly.android.tasks;

import com.quadaza.mowbly.policy.ClientFilesPolicy;
import com.quadaza.mowbly.policy.ClientFilesPolicyRequest;
import com.quadaza.mowbly.policy.PolicyStore;
import com.quadaza.mowbly.policy.PolicyViolationException;

public class PolicyBasedCacheFilesClearTask extends CacheFilesClearTask
{
	protected PolicyStore mPolicyStore;
	public PolicyBasedCacheFilesClearTask(PolicyStore policyStore)
	{
		mPolicyStore = policyStore;
	}
	@Override
	protected Void doInBackground(Void... arguments)
	{
		ClientFilesPolicy clientFilesPolicy = mPolicyStore.getClientFilesPolicy();
		Object cacheClearedAt = mPolicyStore.getClientPolicyAttribute(clientFilesPolicy, "cacheClearedAt");
		// -1 means no clear has been recorded. For example, a stored 1000 read at 61000 gives
		// 60000; the stored value must be a Long.
		final long cacheClearElapsedTime = cacheClearedAt == null ? -1L : (System.currentTimeMillis() - (Long)cacheClearedAt);
		try
		{
			clientFilesPolicy.enforce(new ClientFilesPolicyRequest()
			{
				public long getCacheClearElapsedTime()
				{
					return cacheClearElapsedTime;
				}
			});
			Void result = super.doInBackground(arguments);
			mPolicyStore.setClientPolicyAttribute(clientFilesPolicy, "cacheClearedAt", System.currentTimeMillis());
			return result;
		}
		catch (PolicyViolationException exception)
		{
			mPolicyStore.getPolicyViolationHandler().handle(clientFilesPolicy, exception);
		}
		return null;
	}
}
