package com.fenlanix.bluetooth.android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.quadaza.mowbly.log.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * One-shot printer: each print finds, opens, writes and closes, and keeps no connection state
 * between calls.
 */
public class PrinterT5 extends BasePrinter {
	
	protected static final String TAG = "BT";
	protected static final Logger logger = Logger.getLogger();

	
	/**
	 * Constructor
	 * 
	 * @param activity The mowbly activity
	 * @param name The name of the printer
	 */
	public PrinterT5(Activity activity, String name) {
		super(activity, name);
	}
	
	BluetoothAdapter mBluetoothAdapter;
	BluetoothSocket mmSocket;
	BluetoothDevice mmDevice;
	OutputStream mmOutputStream;
	
		
	/**
	 * Prints a message.
	 * 
	 * @param message The message to print.
	 */
	@Override
	public void print(String message) {
		try {
			// A failed connection ends the print and is shown; the other steps catch their own
			// exceptions.
			findBT();
			openBT();
			sendData(message);
			closeBT();
		} catch (IOException ex) {
			showMessage("Unable to connect to printer");
		}
		
	}



	void findBT() {
		try {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if(mBluetoothAdapter == null){
				logger.error(TAG, "No bluetooth adapter available");
			}

			if(!mBluetoothAdapter.isEnabled()){
				Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				mActivity.startActivityForResult(enableBluetooth, 0);
			}

			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if(pairedDevices.size() > 0){
				for(BluetoothDevice device : pairedDevices){
					// With no matching name, mmDevice keeps whatever value an earlier call left in
					// it.
					if(device.getName().equals(mName)) {
						mmDevice = device;
						break;
					}
				}
			}
			logger.info(TAG, "Bluetooth Device Found");
		} catch (Exception e) {
		}
	}

	// open bluetooth connection
	void openBT() throws IOException {
		try {
			UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard Serial Port Service ID
			mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
			mmSocket.connect();
			mmOutputStream = mmSocket.getOutputStream();
			logger.info(TAG, "Bluetooth Opened");
		} catch (Exception e) {
			throw new IOException("Could not connect to printer " + mName, e);
		}
	}
	
	// send data 
	void sendData(String message) throws IOException {
		try {
			// getBytes() encodes with the platform default charset.
			mmOutputStream.write(message.getBytes());
			logger.debug(TAG, "Data Sent");
		} catch (Exception e) {}
	}

	// close bluetooth connection
	void closeBT() throws IOException {
		try {
			mmOutputStream.close();
			mmSocket.close();
			logger.info(TAG, "Bluetooth Closed");
		} catch (Exception e) {}
	}




}
