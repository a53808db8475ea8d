/*
 * After the device boots, reloads the stored background tasks from file and schedules each one
 * again. A task whose interval has not yet passed since its last run is scheduled for the time
 * that remains.
 */
package com.quadaza.mowbly.android.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class BootCompletedReceiver extends BroadcastReceiver {

	private static final String TAG = "BootCompletedReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Load all tasks from file
		Log.d(TAG, "Received boot completed event");
		BackgroundJSTask.deserializeFromFile();

		Map<String, BackgroundJSTask> taskMap = BackgroundJSTask.getAllTasks();

		Iterator<Entry<String, BackgroundJSTask>> iterator = taskMap.entrySet().iterator();
		while (iterator.hasNext()) {
			BackgroundJSTask task = iterator.next().getValue();

			Long currentTime = Calendar.getInstance().getTimeInMillis();
			Long lastRunTime = task.getLastExecutedAt();
			Long timeElapsed = currentTime - lastRunTime;
			Long interval = task.getInterval();
			// With an interval of 60000 ms and a last run 20000 ms ago, the task is scheduled at
			// now plus 40000. Once the interval has passed, including when lastExecutedAt is 0,
			// schedule receives 0.
			if (timeElapsed < interval) {
				task.schedule(currentTime + (interval - timeElapsed));
			} else {
				task.schedule(0);
			}
		}
	}
}
