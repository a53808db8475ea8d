/*
 * Holds a printer's address and name, and resolves a name to a device from the adapter's set of
 * paired Bluetooth devices.
 */
package com.fenlanix.bluetooth.android;

import android.bluetooth.BluetoothDevice;

import java.util.Map;

class DiscoveredPrinter {

	String friendName;
	String address;

	public DiscoveredPrinter(String address, String friendName) {
		this.address = address;
		this.friendName = friendName;
	}

	/**
	 * Lowercases both names and tests for a prefix, so "pt" finds "PT-200". The map is a HashMap
	 * keyed by address, so which device counts as first or last is not fixed. With no paired
	 * devices the result is null.
	 */
	protected static BluetoothDevice getPrinter(String friendName) {
		BluetoothDevice returnUnit = null;
		Map<String, BluetoothDevice> mDevices = BluetoothDiscover
				.findPrinters();
		String deviceName = "";
		for (Map.Entry<String, BluetoothDevice> stringBluetoothDeviceEntry : mDevices
				.entrySet()) {
			// Stops at the first paired device whose name starts with the
			// given name; otherwise the last paired device is returned.
			returnUnit = stringBluetoothDeviceEntry.getValue();
			deviceName = returnUnit.getName().toLowerCase();
			friendName = friendName.toLowerCase();
			if (deviceName.startsWith(friendName)) {
				break;

			}
		}
		return returnUnit;
	}

	public String getAddress() {
		return address;
	}

	public String getFriendName() {
		return friendName;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}
}
