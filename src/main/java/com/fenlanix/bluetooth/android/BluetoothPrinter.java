/*
 * Wraps one paired Bluetooth printer. The constructor resolves a device by name, open() creates
 * and connects a socket, and send, receive and close then use that socket. btSocket is shared
 * state that send and receive use directly, so open() must succeed first. isConnected is set only
 * by a successful open() and cleared by close(). Errors are logged and reported as int status
 * codes rather than thrown.
 */
package com.fenlanix.bluetooth.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.quadaza.mowbly.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

public class BluetoothPrinter {

	protected static final String TAG = "BluetoothPrinter";
	protected static final Logger logger = Logger.getLogger();
	private String CompanyName = "Acme Imaging Corp";
	private String SDK_Vesion = "1.0.11";
	final String SPP_UUID = "00001101-0000-1000-8000-00805f9b34fb";
	BluetoothDevice btDev;
	BluetoothSocket btSocket;
	public PrinterType currentPrintType;
	OutputStream sendStream;
	private InputStream receiveStream;
	private String friendName = "";
	private boolean isConnected = false;
	private String macAddress = "";
	BluetoothAdapter btAdapt;

	/**
	 * Looks the device up through DiscoveredPrinter.getPrinter, a case-insensitive prefix match
	 * over paired devices, and caches its name and address.
	 */
	public BluetoothPrinter(String devName) {
		// 给出的bluetooth device名字找出完整的device参考
		btDev = DiscoveredPrinter.getPrinter(devName);
		friendName = btDev.getName();
		macAddress = btDev.getAddress();
	}

	public int close() {
		try {
			if (btSocket != null) {
				btSocket.close();// 关闭输出流、输入流
			}
		} catch (IOException e) {
			logger.error(TAG,
					"Error closing connection - " + e.getLocalizedMessage());
		}

		// Cleared even when closing the socket failed; the result is 0 in every case.
		isConnected = false;
		return 0;
	}

	/**
	 * Builds a 15-byte command header followed by the code's characters, with byte 12 holding the
	 * length plus 2. For "ABC", byte 12 becomes 5 and the result is 18 bytes. Each char is cast to
	 * byte, which keeps only its low 8 bits.
	 */
	public byte[] getBarcode(String codeString) {
		byte[] barCodeCmd = { 0x1d, 0x48, 0x02,// Print Char after barcode
				0x1d, 0x77, 0x02,// Set basic module with of barcode
				0x1d, 0x68, 0x40, 0x1d, 0x6b, 0x49, 0x0a
				, 0x7b, 0x42 };
		int iCount;
		int length = codeString.length();
		barCodeCmd[12] = (byte) (length + 2);
		byte[] temp = new byte[15 + length];
		for (int i = 0; i < 0x0f; i++) {
			temp[i] = barCodeCmd[i];
		}
		for (iCount = 0; iCount < length; iCount++) {
			temp[iCount + 15] = (byte) codeString.charAt(iCount);
		}
		return temp;
	}

	public String getCompanyName() {
		return CompanyName;
	}

	public PrinterType getCurrentPrintType() {
		return currentPrintType;
	}

	public String getFriendName() {
		return friendName;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getSDK_Vesion() {
		return SDK_Vesion;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public int open() {
		UUID uuid = UUID.fromString(SPP_UUID);
		int iRetVal = 0;
		Class<?> c = btDev.getClass();
		try {
			// createRfcommSocket is reached through reflection and called with channel 1;
			// connect() blocks until the link is up or throws.
			btSocket = (BluetoothSocket) c.getMethod("createRfcommSocket",
					new Class[] { int.class }).invoke(btDev, Integer.valueOf(1));
			btSocket.connect();
		} catch (NoSuchMethodException e) {
			logger
					.error(TAG, "Error opening printer - "
							+ e.getLocalizedMessage());
			iRetVal = -1;
		} catch (IllegalArgumentException e) {
			logger
					.error(TAG, "Error opening printer - "
							+ e.getLocalizedMessage());
			iRetVal = -2;
		} catch (IllegalAccessException e) {
			logger
					.error(TAG, "Error opening printer - "
							+ e.getLocalizedMessage());
			iRetVal = -3;
		} catch (InvocationTargetException e) {
			logger
					.error(TAG, "Error opening printer - "
							+ e.getLocalizedMessage());
			iRetVal = -4;
		} catch (IOException e) {
			logger
					.error(TAG, "Error opening printer - "
							+ e.getLocalizedMessage());
			iRetVal = -5;
		}
		if (iRetVal == 0) {
			isConnected = true;
		}
		return iRetVal;
	}

	public byte[] receive() {
		byte[] buffer = null;
		int bytesAvailable;

		try {
			receiveStream = btSocket.getInputStream();
			bytesAvailable = receiveStream.available();
		} catch (IOException e) {
			logger.error(TAG,
					"Error receiving - " + e.getLocalizedMessage());
			return null;
		}

		try {
			// Spins on available() until at least one byte is reported, then reads into a buffer
			// of exactly that size. An I/O error in this block returns the buffer as it stands,
			// null or unfilled.
			while (0 >= bytesAvailable) {
				bytesAvailable = receiveStream.available();
			}

			buffer = new byte[bytesAvailable];
			receiveStream.read(buffer);
		} catch (IOException e) {
			logger.error(TAG,
					"Error receiving - " + e.getLocalizedMessage());
		}

		return buffer;
	}

	public int send(String sendData) {
		int iRetVal = 0;
		try {
			sendStream = btSocket.getOutputStream();
			// Text is encoded as Big5 before writing; any I/O failure gives -2.
			sendStream.write(sendData.getBytes("big5"));
			sendStream.flush();
		} catch (IOException e) {
			logger.error(TAG,
					"Error sending - " + e.getLocalizedMessage());
			iRetVal = -2;
		}
		return iRetVal;
	}

	public int send(byte[] btData) {
		try {
			sendStream = btSocket.getOutputStream();
			sendStream.write(btData);
			sendStream.flush();

		} catch (IOException e) {
			// Failures are only logged; this overload returns 0 either way.
			logger.error(TAG,
					"Error sending - " + e.getLocalizedMessage());
		}
		return 0;
	}

	public void setCurrentPrintType(PrinterType type) {
		currentPrintType = type;
	}

}
