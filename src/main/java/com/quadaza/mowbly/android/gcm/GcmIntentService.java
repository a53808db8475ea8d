/*
 * Receives GCM intents on a worker thread and rebroadcasts ordinary data messages inside the app
 * as an ordered broadcast, so app receivers see them before the default receiver. Send-error and
 * deleted messages are dropped without action. For every intent, the service then calls
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.quadaza.mowbly.android.gcm;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.quadaza.mowbly.android.Intents;
import com.quadaza.mowbly.enterprise.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
	
	public static final String NAME = "Mowbly Notification Service";
	
	private BroadcastReceiver defaultPushNotificationReceiver;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The last receiver of each message's ordered broadcast, so it outlives this service: it
		// takes the message unless a page activity's receiver already did.
		this.defaultPushNotificationReceiver = new PushNotificationReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// sendOrderedBroadcast starts the result code at RESULT_OK, so any other code left
				// by an earlier receiver suppresses the default handling.
				if (getResultCode() == Activity.RESULT_OK) {
					super.onReceive(context, intent);
				}
			}
		};
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public GcmIntentService() {
		super(NAME);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		Bundle extras = intent.getExtras();
		// An empty bundle skips all handling but still reaches completeWakefulIntent below.
		if (!extras.isEmpty()) {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			String messageType = gcm.getMessageType(intent);

			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				onNotificationMessage(extras);
			}
		}
		// Reached for every intent, whether it has no extras or an unhandled type.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	protected void onNotificationMessage(final Bundle extras) {
		Intent notificationIntent = new Intent(Intents.getIntentString(getApplicationContext(), R.string.intent_PUSH_NOTIFICATION));
		// The whole GCM extras bundle is nested under "data", where
		// PushNotificationReceiver.onReceive looks for it.
		notificationIntent.putExtra("data", extras);
		// Only this app's receivers get the message.
		notificationIntent.setPackage(getPackageName());
		// No receiver permission and no handler are given, and the initial code is RESULT_OK with
		// no initial data or extras.
		sendOrderedBroadcast(notificationIntent, null, defaultPushNotificationReceiver, null, Activity.RESULT_OK, null, null);
	}
}
