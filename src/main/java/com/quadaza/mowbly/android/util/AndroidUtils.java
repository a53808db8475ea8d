package com.quadaza.mowbly.android.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Device facts the framework sends to its server and derives keys from.
 */
public class AndroidUtils {

	/**
	 * The device's ANDROID_ID, stable for this app on this device.
	 */
	public String getDeviceUniqueIdentifier(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
