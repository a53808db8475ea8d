/*
 * Handles a scheduled alarm by running the background task named in the intent. If no task of that
 * name is found in memory, the receiver rebuilds one from the JSON copy carried in the same intent
 * before running it.
 */
package com.quadaza.mowbly.android.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quadaza.mowbly.android.Mowbly;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class BackgroundTaskAlarmReceiver extends BroadcastReceiver {
	private static String TAG = "BackgroundJSAlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "Alarm received");
		String taskName = intent.getStringExtra(BackgroundJSTask.PROPERTY_NAME);

		BackgroundJSTask task = BackgroundJSTask.getTask(taskName);
		if (task == null) {
			Log.w(TAG, "BackgroundJS Task not found - " + taskName
					+ ". Creating...");
			// The task JSON travels with the alarm intent, so the task can be rebuilt through the
			// shared Gson instance even when it is not held in memory.
			String taskJson = intent.getStringExtra(BackgroundJSTask.PROPERTY_TASK);
			JsonParser jsonParser = new JsonParser();
			JsonObject json = (JsonObject) jsonParser.parse(taskJson);
			task = Mowbly.getGson().fromJson(json, BackgroundJSTask.class);
		}
		task.run();
	}
}
