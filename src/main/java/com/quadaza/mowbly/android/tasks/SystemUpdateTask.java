package com.quadaza.mowbly.android.tasks;

import android.os.AsyncTask;

import com.quadaza.mowbly.system.SystemManager;

/*
 * Task implementations should extend this base class and wrap @link {@link AsyncTask}
 * so that tasks are invoked from @link {EnterpriseApplicationForegroundTasks} can
 * have a common interface.
 */
public class SystemUpdateTask extends AsyncTask<Void, Void, Integer> {
	protected SystemManager mSystemManager;

	public SystemUpdateTask(SystemManager systemManager) {
		this.mSystemManager = systemManager;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// Downloads the manager's current system and returns its status code. The policy-based
		// subclass treats 1 as a completed download.
		return mSystemManager.downloadSystem(mSystemManager.getSystem());
	}
}
