package com.quadaza.mowbly.android.gcm;

import android.app.IntentService;
import android.content.BroadcastReceiver;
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
		this.defaultPushNotificationReceiver = new PushNotificationReceiver();
		IntentFilter filter = new IntentFilter(Intents.getIntentString(getApplicationContext(), R.string.intent_PUSH_NOTIFICATION));
		filter.setPriority(0);
		registerReceiver(this.defaultPushNotificationReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(this.defaultPushNotificationReceiver);
	}
	
	public GcmIntentService() {
		super(NAME);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		Bundle extras = intent.getExtras();
		if (!extras.isEmpty()) {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			String messageType = gcm.getMessageType(intent);

			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				onNotificationMessage(extras);
			}
		}
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	protected void onNotificationMessage(final Bundle extras) {
		Intent notificationIntent = new Intent(Intents.getIntentString(getApplicationContext(), R.string.intent_PUSH_NOTIFICATION));
		notificationIntent.putExtra("data", extras);
		sendOrderedBroadcast(notificationIntent, null);
	}
}
