package com.fenlanix.bluetooth.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class BluetoothDiscover {

	/*
	 * find the printers in list of BT devices paired to this Android device
	 */
	static Map<String, BluetoothDevice> findPrinters() {
		// Keyed by MAC address, so each paired device appears once. The map is empty when nothing
		// is paired.
		Map<String, BluetoothDevice> pairedDevices = new HashMap<String, BluetoothDevice>();
		// getDefaultAdapter returns null on hardware without Bluetooth, and the next call then
		// throws.
		BluetoothAdapter btAdapt = BluetoothAdapter.getDefaultAdapter();

		// get list of paired devices
		Set<BluetoothDevice> pairedSet = btAdapt.getBondedDevices();
		if (pairedSet.size() > 0)// there are paired devices. get device
		{
			for (BluetoothDevice device : pairedSet) {
				// put them into list
				if (!pairedDevices.containsKey(device.getAddress())) {
					pairedDevices.put(device.getAddress(), device);
				}
			}
		}
		return pairedDevices;
	}
}
