package com.quadaza.mowbly.android.tasks;

import android.app.Application;
import android.os.AsyncTask;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.policy.PolicyManagerPolicy;
import com.quadaza.mowbly.policy.PolicyStore;

import java.io.IOException;

/**
 * Enterprise Policy Update Task.
 */
public class ClientPolicyUpdateTask extends AsyncTask<Void, Void, Void> {

	protected PolicyStore mPolicyStore;
	protected Application mApplication;

	/**
	 * Creates the task.
	 * 
	 * @param policyStore
	 *            Policy store.
	 * @param application
	 *            Application.
	 */
	public ClientPolicyUpdateTask(PolicyStore policyStore, Application application) {
		mPolicyStore = policyStore;
		mApplication = application;
	}

	/**
	 * An IOException is swallowed, so a failed update leaves requestedAt and the log level
	 * unchanged.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		try {
			mPolicyStore.updateClientPolicy();

			// Store the time of the last policy request.
			PolicyManagerPolicy policyManagerPolicy = mPolicyStore.getPolicyManagerPolicy();
			// Saved in epoch milliseconds, and only after updateClientPolicy returned without
			// error.
			mPolicyStore.setClientPolicyAttribute(policyManagerPolicy, "requestedAt", System.currentTimeMillis());
			((EnterpriseMowbly) mApplication).updateLogLevel();
		} catch (IOException ioe) {
		}

		return null;
	}
}
