/*
 * Supplies policy-aware versions of the foreground tasks the base class creates, and adds a
 * client-policy update task. Each one shares the single PolicyStore taken from EnterpriseMowbly
 * when this object is built. run starts the policy update before handing over to the inherited
 * run.
 */
package com.quadaza.mowbly.android.tasks;

import android.app.Application;
import android.os.AsyncTask;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.policy.PolicyStore;

public class PolicyEnterpriseApplicationForegroundTasks extends EnterpriseApplicationForegroundTasks {
	/**
	 * This initializer runs only after the superclass constructor returns, so the field is still
	 * null during super(activity).
	 */
	protected PolicyStore mPolicyStore = EnterpriseMowbly.getPolicyStore();
	protected Application mApplication;
	protected ClientPolicyUpdateTask mClientPolicyUpdateTask;

	public PolicyEnterpriseApplicationForegroundTasks(EnterprisePageActivity activity) {
		super(activity);
		mApplication = activity.getApplication();
	}

	@Override
	protected SystemUpdateTask createSystemUpdateTask() {
		return new PolicyBasedSystemUpdateTask(mPolicyStore, EnterpriseMowbly.getSystemManager());
	}

	@Override
	protected SystemAnalyticsSynchronizationTask createSystemAnalyticsSynchronizationTask() {
		return new PolicyBasedSystemAnalyticsSynchronizationTask(mPolicyStore,
				EnterpriseMowbly.getAnalyticsTracker());
	}

	@Override
	protected LogsSynchronizationTask createLogsSynchronizationTask() {
		return new PolicyBasedLogsSynchronizationTask(mPolicyStore,
				EnterpriseMowbly.getLogsPusher());
	}

	@Override
	protected CacheFilesClearTask createCacheFilesClearTask() {
		return new PolicyBasedCacheFilesClearTask(mPolicyStore);
	}

	protected ClientPolicyUpdateTask createClientPolicyUpdateTask() {
		return new ClientPolicyUpdateTask(mPolicyStore, mApplication);
	}

	private void doClientPolicyUpdateTask() {
		// A new task is made only when none exists or the last one has finished, because an
		// AsyncTask can be executed just once. A pending or running task is left alone so two
		// updates never overlap.
		if (mClientPolicyUpdateTask == null ||
				mClientPolicyUpdateTask.getStatus() == AsyncTask.Status.FINISHED) {
			mClientPolicyUpdateTask = createClientPolicyUpdateTask();
			mClientPolicyUpdateTask.execute();
		}
	}

	@Override
	public void run() {
		// Without a service URL (hasServiceEndpoint is true when none is set), nothing runs:
		// neither the policy update nor the inherited tasks.
		if (EnterpriseMowbly.hasServiceEndpoint()) {
			return;
		}

		doClientPolicyUpdateTask();
		super.run();
	}
}
