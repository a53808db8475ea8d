/*
 * Device identity plus battery and internal and external storage readings, which can also be
 * serialized as JSON.
 */
package com.quadaza.mowbly.analytics;

public interface ClientAnalytics {

	public String getDeviceId();

	public String getDeviceName();

	public String getDeviceOs();

	public String getDeviceManufacturer();

	public float getBatteryPercentage();

	public long getTotalInternalStorage();

	public long getAvailableInternalStorage();

	public long getTotalExternalStorage();

	public long getAvailableExternalStorage();
	
	public String toJsonString();

}
