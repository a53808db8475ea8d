/*
 * Reads the active network from ConnectivityManager on each call and reduces it to yes-or-no
 * answers or a coarse type code. No state is kept, so each answer reflects the moment of the call.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.google.inject.Inject;
import com.google.inject.name.Named;

/**
 * Answers from the device's connectivity.
 */
public class NetworkService {

	public static final int NONE = 0;
	public static final int WIFI = 1;
	public static final int MOBILE_2G = 2;
	public static final int MOBILE_3G = 3;

	private final Context context;

	@Inject
	public NetworkService(@Named("Application") Context context) {
		this.context = context;
	}

	private NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}

	public boolean isConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * NONE, WIFI, MOBILE_2G or MOBILE_3G (3G or faster).
	 */
	public int getActiveNetwork() {
		NetworkInfo info = getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NONE;
		}
		// Any connected type that is not mobile, such as ethernet, is reported as WIFI.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return WIFI;
		}
		// Only the listed older subtypes count as 2G; any other subtype, including unknown ones,
		// is reported as MOBILE_3G.
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return MOBILE_2G;
			default:
				return MOBILE_3G;
		}
	}

	public boolean isRoaming() {
		NetworkInfo info = getActiveNetworkInfo();
		// With no active network this is false, as isConnected is.
		return info != null && info.isRoaming();
	}
}
