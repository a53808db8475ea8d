/*
 * Stores battery and storage readings for subclasses to fill in, and leaves the device identity
 * fields and JSON output to those subclasses.
 */
package com.quadaza.mowbly.analytics;

public abstract class BaseClientAnalytics implements ClientAnalytics {

	protected float mBatteryPercentage;

	protected long mTotalInternalStorage;

	protected long mAvailableInternalStorage;

	protected long mTotalExternalStorage;

	protected long mAvailableExternalStorage;

	/**
	 * Each reading starts at -1 to mark it as not yet measured, because real battery and storage
	 * values are never negative.
	 */
	public BaseClientAnalytics() {
		mBatteryPercentage = -1;
		mTotalInternalStorage = -1;
		mAvailableInternalStorage = -1;
		mTotalExternalStorage = -1;
		mAvailableExternalStorage = -1;
	}

	public float getBatteryPercentage() {
		return mBatteryPercentage;
	}

	public long getTotalInternalStorage() {
		return mTotalInternalStorage;
	}

	public long getAvailableInternalStorage() {
		return mAvailableInternalStorage;
	}

	public long getTotalExternalStorage() {
		return mTotalExternalStorage;
	}

	public long getAvailableExternalStorage() {
		return mAvailableExternalStorage;
	}
	
	public abstract String getDeviceId();

	public abstract String getDeviceName();

	public abstract String getDeviceOs();

	public abstract String getDeviceManufacturer();

}
