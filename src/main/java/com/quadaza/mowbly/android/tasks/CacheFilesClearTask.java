package com.quadaza.mowbly.android.tasks;

import android.os.AsyncTask;

import com.quadaza.mowbly.android.Mowbly;

/**
 * Task that clears cache files at appropriate time.
 */
public class CacheFilesClearTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Runs off the UI thread. The result is always null.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		Mowbly.getFileService().clearCacheFiles();
		return null;
	}
}
