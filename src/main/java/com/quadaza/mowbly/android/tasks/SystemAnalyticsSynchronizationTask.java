package com.quadaza.mowbly.android.tasks;

import android.os.AsyncTask;

import com.quadaza.mowbly.analytics.AnalyticsTracker;

import java.io.IOException;

/*
 * Task implementations should extend this base class and wrap @link {@link AsyncTask}
 * so that tasks are invoked from @link {EnterpriseApplicationForegroundTasks} can
 * have a common interface.
 */
public class SystemAnalyticsSynchronizationTask extends AsyncTask<Void, Void, Void> {
	protected AnalyticsTracker mAnalyticsTracker;

	public SystemAnalyticsSynchronizationTask(AnalyticsTracker analyticsTracker) {
		this.mAnalyticsTracker = analyticsTracker;
	}

	/**
	 * doInBackground calls only this hook, so subclasses can override it to wrap or replace the
	 * push.
	 */
	protected void pushAnalytics() throws IOException {
		mAnalyticsTracker.pushAnalytics();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// A failed push is dropped, and the task still completes with a null result.
		try {
			pushAnalytics();
		} catch (IOException e) {
			// Ignored.
		}

		return null;
	}
}
