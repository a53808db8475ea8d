/*
 * Pushes logs through the supplied LogsPusher on an AsyncTask background thread; an IOException
 * from the push is swallowed, so a failed push just ends the task.
 */
package com.quadaza.mowbly.android.tasks;

import android.os.AsyncTask;

import com.quadaza.mowbly.android.log.LogsPusher;

import java.io.IOException;

public class LogsSynchronizationTask extends AsyncTask<Void, Void, Void>
{
	protected LogsPusher mLogsPusher;
	public LogsSynchronizationTask(LogsPusher logsPusher)
	{
		mLogsPusher = logsPusher;
	}
	/**
	 * Subclasses call this to push logs inside their own doInBackground.
	 */
	protected void pushLogs() throws IOException
	{
		mLogsPusher.push();
	}
	@Override
	protected Void doInBackground(Void... arguments)
	{
		try
		{
			pushLogs();
		}
		catch (IOException exception)
		{
		}
		return null;
	}

}
