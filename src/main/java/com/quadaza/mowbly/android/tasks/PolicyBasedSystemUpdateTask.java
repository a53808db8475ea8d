/*
 * Runs the inherited system download only if the system-manager policy allows it. It first works
 * out how long ago the stored requestedAt attribute was set, then lets the policy enforce against
 * that time. A violation skips the download and is passed to the store's violation handler. The
 * method returns -1 in both cases.
 */
package com.quadaza.mowbly.android.tasks;

import com.quadaza.mowbly.policy.PolicyStore;
import com.quadaza.mowbly.policy.PolicyViolationException;
import com.quadaza.mowbly.policy.SystemManagerPolicy;
import com.quadaza.mowbly.policy.SystemManagerPolicyRequest;
import com.quadaza.mowbly.system.SystemManager;

public class PolicyBasedSystemUpdateTask extends SystemUpdateTask {
	protected PolicyStore mPolicyStore;

	public PolicyBasedSystemUpdateTask(PolicyStore policyStore, SystemManager systemManager) {
		super(systemManager);
		this.mPolicyStore = policyStore;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		SystemManagerPolicy policy = mPolicyStore.getSystemManagerPolicy();

		// Enforce policy.
		Object value = mPolicyStore.getClientPolicyAttribute(policy, "requestedAt");
		// -1 means no request time is stored yet. Otherwise it is the milliseconds since that
		// time, so a stored 1000 and a current 4000 give 3000.
		long elapsedTime = (value == null) ? -1L :
				(System.currentTimeMillis() - ((Long) value));
		try {
			policy.enforce(new SystemManagerPolicyRequest() {
				@Override
				public long getElapsedTime() {
					return elapsedTime;
				}
			});

			int status = super.doInBackground(params);
			if (status != 1) {
				// Update ref attributes only when download of system is not complete.
				mPolicyStore.setClientPolicyAttribute(policy, "requestedAt",
						System.currentTimeMillis());

			}
		} catch (PolicyViolationException e) {
			mPolicyStore.getPolicyViolationHandler().handle(policy, e);
		}
		return -1;
	}
}
