/*
 * Runs the supplied PackManager's update on an AsyncTask background thread, with no progress or
 * result reported back.
 */
package com.quadaza.mowbly.android.tasks;

import android.os.AsyncTask;

import com.quadaza.mowbly.pack.PackManager;

public class PacksUpdateTask extends AsyncTask<Void, Void, Void>
{
	protected PackManager mPackManager;
	public PacksUpdateTask(PackManager packManager)
	{
		mPackManager = packManager;
	}
	@Override
	protected Void doInBackground(Void... arguments)
	{
		mPackManager.update();
		return null;
	}
}
