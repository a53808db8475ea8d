/*
 * Registers the device with GCM for the sender id from resources, reports the id to the app's API
 * service, and caches it in private shared preferences with the app version code. get() builds a
 * new manager bound to an activity on each call, so the in-memory id and the running task belong
 * to that instance. setup() starts a background task that checks Play Services, registers, sends
 * the id to the server and then stores it. An IOException in those steps is logged, and storing is
 * skipped.
 */
package com.quadaza.mowbly.android.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.log.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmManager {

	private static final Logger logger = Logger.getLogger();

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PREFS_FILE = "gcm-prefs";

	/**
	 * Set inside the background task; once it is non-empty, later tasks on this instance skip
	 * registration.
	 */
	private String registrationId;

	private String senderId;

	private ApiService apiService;

	/**
	 * Kept so that setup() does not start a second task while one is pending or running.
	 */
	private RegistrationTask registrationTask;

	private Context context;

	private Activity activity;

	private GcmManager(Activity activity) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.apiService = EnterpriseMowbly.getApiService();
		this.senderId = context.getResources().getString(R.string.gcm_sender_id);
	}

	public static GcmManager get(Activity activity) {
		return new GcmManager(activity);
	}

	/**
	 * Uses the version code of the app's own package and throws RuntimeException if that package
	 * can't be found.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private SharedPreferences getGCMPreferences(Context context) {
		return context.getSharedPreferences(
				PREFS_FILE, 
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns "" when no id is stored or when it was stored under another version code; for
	 * example, an id saved at version 3 reads as empty after an upgrade to 4.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (TextUtils.isEmpty(registrationId)) {
			return "";
		}
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}
	
	/**
	 * Called from the background task, so the resolution dialog is posted to the activity's UI
	 * thread. Any non-success result returns false, whether or not it is recoverable.
	 */
	public boolean checkPlayServices() {
		final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				this.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
					}
				});
			} else {
				logger.info("NotificationManager","This device is not supported for push notifications.");
			}
			return false;
		}
		return true;
	}
	
	public void setup() {
		registerInBackground();
	}

	private void registerInBackground() {
		// An AsyncTask can execute only once, so a fresh one is created, but only when there is
		// none or the last one has finished.
		if (this.registrationTask == null || this.registrationTask.getStatus() == AsyncTask.Status.FINISHED) {
			this.registrationTask = new RegistrationTask();
			this.registrationTask.execute();
		}
	}

	private void storeRegistrationId(Context context, String registrationId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, registrationId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit() writes synchronously, here on the task's worker thread.
		editor.commit();
	}


	private class RegistrationTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Log.e("", "Playservice setup");
				// Skips everything if this instance already has an id or Play Services is
				// unavailable.
				if (TextUtils.isEmpty(registrationId) && checkPlayServices()) {
					registrationId = getRegistrationId(context);
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					registrationId = gcm.register(senderId);
					// The id is cached locally only after this call returns.
					apiService.sendPushNotificationRegistrationId(registrationId);
					storeRegistrationId(context, registrationId);
				}
			} catch (IOException e) {
				// The task still finishes, so a later setup() on this instance may start another
				// one.
				logger.warn("GcmManager", e.getMessage());
			}
			Log.e("", "Setup Done..");
			return null;
		}
	}

}
