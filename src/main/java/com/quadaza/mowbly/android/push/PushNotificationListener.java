package com.quadaza.mowbly.android.push;

/**
 * Receives each inbox message after it has been stored in the local database.
 */
public interface PushNotificationListener {

	/*
	 * Invoked when a new notification is received.
	 */
	public void onReceive(InboxMessage inMessage);
}
