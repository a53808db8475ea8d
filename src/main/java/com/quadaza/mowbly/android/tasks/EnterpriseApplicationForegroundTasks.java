package com.quadaza.mowbly.android.tasks;

import android.os.AsyncTask;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.android.service.PreferenceService;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.policy.PinPolicy;
import com.quadaza.mowbly.policy.PinPolicyRequest;
import com.quadaza.mowbly.policy.PolicyViolationException;

/**
 * Tasks that run when the application moves to foreground from background.
 */
public class EnterpriseApplicationForegroundTasks implements ApplicationTasks {
	// Pins Sychronization Task
	protected PinSynchronizationCheck mPinVerificationTask;

	// Packs update Task.
	protected PacksUpdateTask mPacksUpdateTask;

	// System update Task.
	protected SystemUpdateTask mSystemUpdateTask;

	// Logs Synchronization Task.
	protected LogsSynchronizationTask mLogsSynchronizationTask;

	// System Analytics Synchronization Task.
	protected SystemAnalyticsSynchronizationTask mSystemAnalyticsSynchronizationTask;

	// Sync Notifications Task.
	protected SyncNotificationsTask mSyncNotificationsTask;

	// Remove files from cache
	protected CacheFilesClearTask mCacheFilesClearTask;

	protected EnterprisePreferenceService preferenceService;

	protected PreferenceService mPreferenceService;
	
	protected EnterprisePageActivity pageActivity;
	
	/**
	 * Elapsed milliseconds since the stored pin policy timestamp. It is set in pinTimeOutCheck
	 * before enforcement and read back by the PinPolicyRequest there.
	 */
	public static long timeStamp;

	/**
	 * Creates an instance of the Application Foreground Task.
	 * 
	 * @param pageActivity Page Activity
	 */
	public EnterpriseApplicationForegroundTasks(EnterprisePageActivity pageActivity) {
		super();
		this.pageActivity = pageActivity;
		this.mPreferenceService = EnterpriseMowbly.getPreferenceService();
	}

	/**
	 * Creates the pin synchronization status check task every time 
	 * just when the app moves to foreground. 
	 * 
	 * @return PinSynchronizationCheck New pin synchronization status check task.
	 */
	protected PinSynchronizationCheck createPinSynchronizationCheck() {
		return new PinSynchronizationCheck();
	}

	/**
	 * Create an instance of the system update task every time the
	 * time application moves to foreground.
	 * 
	 * @return SystemUpdateTask New System Update Task.
	 */
	protected SystemUpdateTask createSystemUpdateTask() {
		return new SystemUpdateTask(EnterpriseMowbly.getSystemManager());
	}

	/**
	 * Create an instance of the packs update task every time the
	 * time application moves to foreground.
	 * 
	 * @return PacksUpdateTask New packs update task.
	 */
	protected PacksUpdateTask createPacksUpdateTask() {
		return new PacksUpdateTask(EnterpriseMowbly.getPackManager());
	}

	/**
	 * Creates the system analytics synchronization task everytime 
	 * just when the app moves to foreground.
	 * 
	 * @return SystemAnalyticsSynchronizationTask New system analytics synchronization task.
	 */
	protected SystemAnalyticsSynchronizationTask createSystemAnalyticsSynchronizationTask() {
		return new SystemAnalyticsSynchronizationTask(EnterpriseMowbly.getAnalyticsTracker());
	}

	/**
	 * Creates the logs synchronization task everytime 
	 * just when the app moves to foreground.
	 * 
	 * @return LogsSynchronizationTask New logs synchronization task.
	 */
	protected LogsSynchronizationTask createLogsSynchronizationTask() {
		return new LogsSynchronizationTask(EnterpriseMowbly.getLogsPusher());
	}

	/**
	 * Creates the task that removes the files inside cache when the app moves to foreground.
	 * 
	 * @return CacheFilesClearTask
	 */
	protected CacheFilesClearTask createCacheFilesClearTask() {
		return new CacheFilesClearTask();
	}

	/**
	 * Creates the Sync Notifications task everytime 
	 * just when the app moves to foreground.
	 * 
	 * @return SyncNotificationsTask New Sync Notification task.
	 */
	protected SyncNotificationsTask createSyncNotificationsTask() {
		return new SyncNotificationsTask();
	}

	/**
	 * Execute System update task everytime the time application moves to foreground.
	 */
	private void doSystemUpdateTask() {
		// A new task is created only when none exists or the last one has finished. An AsyncTask
		// instance can run only once, and a running task is never started a second time. The other
		// do methods follow the same rule.
		if (mSystemUpdateTask == null || mSystemUpdateTask.getStatus() == AsyncTask.Status.FINISHED) {
			mSystemUpdateTask = createSystemUpdateTask();
		
			mSystemUpdateTask.execute();
		}
	}

	/**
	 * Execute Packs update task everytime the time application moves to foreground.
	 */
	private void doPackUpdateTask() {
		if (mPacksUpdateTask == null || mPacksUpdateTask.getStatus() == AsyncTask.Status.FINISHED) {
			mPacksUpdateTask = createPacksUpdateTask();
			mPacksUpdateTask.execute();
		}
	}

	/**
	 * Execute system analytics synchronization task everytime the time application moves to foreground.
	 */
	private void doSystemAnalyticsSynchronizationTask() {
		if (mSystemAnalyticsSynchronizationTask == null || mSystemAnalyticsSynchronizationTask.getStatus() == AsyncTask.Status.FINISHED) {
			mSystemAnalyticsSynchronizationTask = createSystemAnalyticsSynchronizationTask();
			mSystemAnalyticsSynchronizationTask.execute();
		}
	}

	/**
	 * Execute logs synchronization task everytime the time application moves to foreground.
	 */
	private void doLogsSynchronizationTask() {
		if (mLogsSynchronizationTask == null || mLogsSynchronizationTask.getStatus() == AsyncTask.Status.FINISHED) {
			mLogsSynchronizationTask = createLogsSynchronizationTask();
			mLogsSynchronizationTask.execute();
		}
	}

	/**
	 * Execute Background task everytime the time application moves to foreground 
	 * and it removes the files in the cache.
	 */
	private void doCacheFilesClearTask() {
		if (mCacheFilesClearTask == null || mCacheFilesClearTask.getStatus() == AsyncTask.Status.FINISHED) {
			mCacheFilesClearTask = createCacheFilesClearTask();
			mCacheFilesClearTask.execute();
		}
	}

	/**
	 * Remove Login Account.
	 */
	private void doRemoveAccountsTask() {
		// Accounts are removed only when a policy is stored.
		if (!((EnterprisePreferenceService)this.mPreferenceService).isPolicyNull()) {
			EnterpriseMowbly.getAccountRemover().remove();
		}
	}

	/**
	 * Execute Sync Notifications task everytime the time application moves to foreground. 
	 */
	private void doSyncNotificationsTask() {
		if (mSyncNotificationsTask == null || mSyncNotificationsTask.getStatus() == AsyncTask.Status.FINISHED) {
			mSyncNotificationsTask = createSyncNotificationsTask();
			mSyncNotificationsTask.execute();
		}
	}

	/**
	 * Execute Pin synchronization check  everytime the time application moves to foreground. 
	 */
	private void doPinSynchronizationCheck() {
		if (mPinVerificationTask == null || mPinVerificationTask.getStatus() == AsyncTask.Status.FINISHED) {
			mPinVerificationTask = createPinSynchronizationCheck();
			mPinVerificationTask.execute();
		}
	}
	
	public void checkForPackUpdates() {

		// Pack updates run only when packs exist, and then only when there is no active account or
		// its status is false.
		if (!EnterpriseMowbly.getPackManager().getPacks().isEmpty()) {
			if (EnterpriseMowbly.getUserAccountManager().getActiveAccount() == null) {
				doPackUpdateTask();
			} else if (!EnterpriseMowbly.getUserAccountManager().getActiveAccount().getStatus()) {
				doPackUpdateTask();
			}

		}

	}

	public void pinTimeOutCheck() {

		UserAccount activeAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		// Requires an active account; a null account throws here.
		if (activeAccount.getStatus()) {

			// openPinPage is posted to the UI thread, since this method may be called from another
			// thread.
			pageActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pageActivity.openPinPage(null);
				}
			});

		} else {
			// need to call pin policy enforcer
			long lastPolicyUpdatedTime = ((EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService()).getPinPolicyTimeStamp();
			// Example: timestamp stored at 1,000,000 and now 1,300,000 gives 300,000 ms, which is
			// five minutes.
			timeStamp = System.currentTimeMillis() - lastPolicyUpdatedTime;

			UserAccount account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();

			PinPolicy pinPolicy = EnterpriseMowbly.getPolicyStore().getClientPolicy().getPinPolicy();

			try {
				pinPolicy.enforce(new PinPolicyRequest() {
					@Override
					public boolean isPinAccess() {

						return true;
					}

					@Override
					public long getTimeStamp() {
						return timeStamp;
					}
				});
			} catch (PolicyViolationException e) {

				// The violation handler runs for every violation, before the time-out check.
				EnterpriseMowbly.getPolicyStore().getPolicyViolationHandler().handle(account, null, pinPolicy, e);

				// The pin page opens only for the time_out failure, matched by the cause text, and
				// only when the pin info is not the string "null". Setting the status to true
				// makes the next check open the pin page directly.
				if (e.getCause().toString().contains("Enforcing constraint time_out failed")
						&& !EnterpriseMowbly.getUserAccountManager().getActiveAccount().getPinInfoString().equals("null")) {
					activeAccount.setStatus(true);

					pageActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pageActivity.openPinPage(null);
						}
					});

				}
			}

		}
	}

	/**
	 * Runs the Application foreground task.
	 */
	@Override
	public void run() {

		// The account is read once, before any task starts, and decides the notification sync
		// below.
		UserAccount activeAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();

		// call system update task
		doSystemUpdateTask();

		// call pin sync
		doPinSynchronizationCheck();

		// system metric sync tasks
		doSystemAnalyticsSynchronizationTask();

		// Logs pusher
		doLogsSynchronizationTask();

		// Remove files inside cache
		doCacheFilesClearTask();

		// Runs on the caller's thread, unlike the AsyncTask steps.
		doRemoveAccountsTask();

		// Do sync Notifications task.
		if (activeAccount == null || !activeAccount.getStatus()) {
			doSyncNotificationsTask();
		}

	}

}
