/*
 * Drives a paired Bluetooth printer over an RFCOMM serial socket, picking the bonded device whose
 * name equals mName. print() is the entry point: on an OPENED link it writes directly; otherwise
 * it connects, and a worker thread reading replies calls the acknowledge listener. The first reply
 * moves OPENING to OPENED and sends the message; a reply during DATA_SENDING closes the link. The
 * state field is read and written by the caller, the worker thread and the timer thread, and
 * failures make print() call itself again, counted by a static attempt counter.
 */
package com.fenlanix.bluetooth.android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import com.quadaza.mowbly.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class Printer extends BasePrinter {

	// Connection states of the printer
	private enum PrinterState {
		DISCONNECTED{
			public String toString(){
				return "DISCONNECTED";
			}
		}, ERROR{
			public String toString(){
				return "ERROR";
			}
		}, NOT_FOUND{
			public String toString(){
				return "NOT FOUND";
			}
		}, FOUND{
			public String toString(){
				return "FOUND";
			}
		}, OPENING{
			public String toString(){
				return "OPENING";
			}
		}, OPENED{
			public String toString(){
				return "OPENED";
			}
		}, CLOSING{
			public String toString(){
				return "CLOSING";
			}
		}, CLOSED{
			public String toString(){
				return "CLOSED";
			}
		}, DATA_SENDING{
			public String toString(){
				return "DATA SENDING";
			}
		}
	}
	
	protected static final String TAG = "BT";
	protected static final Logger logger = Logger.getLogger();
	
	/**
	 * Starts null, which is neither OPENED, DATA_SENDING nor ERROR, so the first print() goes
	 * straight to opening a link.
	 */
	PrinterState state;
	
	// Number of consecutive failed attempts to print
	protected static int numAttempts = 0;
    
	// To check if message printed
	protected static Timer printAcknowledgeTimer = new Timer();
	
	/**
	 * Milliseconds the worker waits, counted from when it starts, for the first reply before
	 * acting as if the printer had acknowledged.
	 */
	private static long PRINTER_CONNECTION_TIMEOUT = 5000;
	
	/**
	 * Constructor
	 * 
	 * @param activity The mowbly activity
	 * @param name The name of the printer
	 */
	public Printer(Activity activity, String name) {
		super(activity, name);
	}
	
	BluetoothAdapter mBluetoothAdapter;
	BluetoothSocket mmSocket;
	BluetoothDevice mmDevice;
	OutputStream mmOutputStream;
	InputStream mmInputStream;
	Thread workerThread;
	byte[] readBuffer;
	int readBufferPosition;
	int counter;
	volatile boolean stopWorker;

	/**
	 * Returns true whenever no exception is thrown, even if no bonded name matches; mmDevice is
	 * never cleared here, so a device found earlier stays in use.
	 */
	private boolean findBT() {
		boolean result = false;
		try {
			showProgress("Finding printer...");
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				logger.error(TAG, "No bluetooth adapter available");
			}

			// With a null adapter this call throws, and the catch turns that into a false result.
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBluetooth = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The enable request does not wait for the user's answer; the bonded-device lookup
				// runs at once.
				mActivity.startActivityForResult(enableBluetooth, 0);
			}

			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
					.getBondedDevices();
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					if (device.getName().equals(mName)) {
						mmDevice = device;
						setStatus(PrinterState.FOUND);
						break;
					}
				}
			}
			logger.info(TAG, "Bluetooth Device Found");
			if(mmDevice == null){
				hideProgress();
				showMessage("Can't pair with printer " + mName);
			}
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	// open bluetooth connection
	private boolean openBT(PrinterAcknowledgeInterface acknowledgeListener) throws IOException {
		try {
			// The result is ignored; a null mmDevice makes the next socket call throw, so openBT
			// returns false and print() retries.
			findBT();
			showProgress("Connecting to printer...");
			setStatus(PrinterState.OPENING);
			UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); // Standard Serial Port Service ID
			mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
			mmSocket.connect();
			mmOutputStream = mmSocket.getOutputStream();
			mmInputStream = mmSocket.getInputStream();
			// The listener starts before anything is written, so the printer's first reply after
			// connecting is what triggers the send.
			beginListenForData(acknowledgeListener);
			logger.info(TAG, "Bluetooth Opened");
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	
	/**
	 * Sends a message to the printer and schedules a check whether it was printed.
	 * 
	 * @param message The message to print
	 * @return Whether the data was written
	 */
	boolean sendData(final String message) {
		boolean result = false;
		try {
			showProgress("Printing...");
			// Set before writing so a concurrent print() reports busy and the worker treats the
			// next acknowledgement as print confirmation.
			setStatus(PrinterState.DATA_SENDING);
			mmOutputStream.write(message.getBytes());
			logger.info(TAG, "Data Sent");
			result = true;
			
		    if (printAcknowledgeTimer != null){
		    	printAcknowledgeTimer.cancel();
			}
		    // A cancelled java.util.Timer cannot schedule again, so each send needs a new one.
		    printAcknowledgeTimer  = new Timer();
		    printAcknowledgeTimer.schedule(new TimerTask() {
		        @Override
		        public void run() {
		            // Check if message printed after 30 seconds
		        	Log.i(TAG, "Checking if message printed...");
		        	// After 30 000 ms, any state other than OPENED counts as not printed: the link is
		        	// closed and the same message sent again through print() on a new one.
		        	if(state != PrinterState.OPENED){
		        		Log.d(TAG, "Reprinting...");
		        		try {
		        			closeBT();
		        		} catch (IOException e) {}
		        		// closeBT() left the state CLOSED, so this call takes the reconnect path.
		        		print(message);
		        	}
		        }
		    }, 30*1000);
		    
		} catch (Exception e) {
			// A failed write leaves the link in error, so the next print opens a new one.
			setStatus(PrinterState.ERROR);
		}
		return result;
	}

	// close bluetooth connection
	void closeBT() throws IOException {
		// All closes share one try: if the first throws, the later ones are skipped, but the state
		// still ends CLOSED.
		try {
			setStatus(PrinterState.CLOSING);
			// The worker loop exits at its next check of this flag.
			stopWorker = true;
			mmOutputStream.close();
			mmInputStream.close();
			mmSocket.close();
			logger.info(TAG, "Bluetooth Closed");
		} catch (Exception e) {
		}
		setStatus(PrinterState.CLOSED);
	}
	
	
	/**
	 * Prints a message, reconnecting up to three times on failure.
	 * 
	 * @param message The message to print.
	 */
	@Override
	public void print(final String message) {
		boolean result = false;
		try {
			if(state == PrinterState.OPENED || state == PrinterState.DATA_SENDING){
				if(state != PrinterState.DATA_SENDING){
					result = sendData(message);
				}
				else {
					showMessage("Printer busy or not connected. Try again later.");
					result = true;
				}
			}
			else {
				if(state == PrinterState.ERROR){
					// Stops the old worker and socket before a new connection replaces them.
					closeBT();
				}
				// True here only means the socket connected; the message itself is written later
				// from onPrinterAcknowledge.
				result = openBT(new PrinterAcknowledgeInterface() {
					
					@Override
					public void onPrinterError() {
						// Only logs; a bad reply changes no state, so the 30-second timer decides
						// whether to resend.
						if(state == PrinterState.OPENING || state == PrinterState.DATA_SENDING)
							Log.i(TAG, "ACK ERROR");
					}
					
					@Override
					public void onPrinterAcknowledge() {
						hideProgress();
						Log.i(TAG, "ACKNOWLEDGE");
						if(state == PrinterState.OPENING){
							setStatus(PrinterState.OPENED);
							if(!sendData(message)){
								showMessage("Unable to print. Try again.");
							}
						} else if(state == PrinterState.DATA_SENDING){
							// A second acknowledgement confirms the print; cancelling stops the
							// resend, and closeBT() leaves the state CLOSED for the next print to
							// reconnect.
							printAcknowledgeTimer.cancel();
							setStatus(PrinterState.OPENED);
							try {
								closeBT();
							} catch (IOException e) {}
						}
					}
				});

			}		
		} catch (IOException e) {}
		
		// Each failure increments the counter before retrying: failures 1 to 3 retry, the fourth
		// shows the error. The counter then stays at 4 until a call succeeds, so a later failing
		// call shows the error without retrying.
		if (!result) {
			try {
				showProgress("Connecting to printer...");
				numAttempts++;
				if (numAttempts < 4) {
					Log.e(TAG, "ERROR: RECONNECTING... ATTEMPT " + numAttempts);
					printAcknowledgeTimer.cancel();
					closeBT();
					setStatus(PrinterState.DISCONNECTED);
					print(message);
				} else {
					hideProgress();
					showMessage("Unable to connect to printer");
				}
			} catch (IOException e) {}
		} else {
			numAttempts = 0;
		}
	}
	
	interface PrinterAcknowledgeInterface{
		public void onPrinterAcknowledge();
		public void onPrinterError();
	}

	// Listens on a worker thread for acknowledgement bytes from the printer
	void beginListenForData(final PrinterAcknowledgeInterface acknowledgeListener) {
		try {
			stopWorker = false;
			readBufferPosition = 0;
			readBuffer = new byte[1024];
			final long startTime = System.currentTimeMillis();
			workerThread = new Thread(new Runnable() {
				public void run() {
					// The time-out stands for one acknowledgement only.
					boolean timedOut = false;
					while (!Thread.currentThread().isInterrupted()
							&& !stopWorker) {
						try {
							int bytesAvailable = mmInputStream.available();
							// available() does not block, so the loop keeps polling until bytes
							// arrive, the flag is set or the thread is interrupted.
							if (bytesAvailable > 0) {
								byte[] packetBytes = new byte[bytesAvailable];
								mmInputStream.read(packetBytes);
								Log.d(TAG, "Received: " + bytesToHex(packetBytes));
								// Each chunk read is judged on its own; a reply split or merged
								// across reads counts as an error.
								if (didPrinterAcknowledge(packetBytes)){
									acknowledgeListener.onPrinterAcknowledge();
								} else {
									acknowledgeListener
											.onPrinterError();
								}
							} else if (!timedOut && System.currentTimeMillis() - startTime > PRINTER_CONNECTION_TIMEOUT){
								timedOut = true;
								Log.e(TAG, "Printer did not send connection acknowledgment in " + PRINTER_CONNECTION_TIMEOUT + " seconds. Attempting to print...");
								 
								acknowledgeListener.onPrinterAcknowledge();
							}
						} catch (IOException ex) {
							// A read failure ends the loop; the listener is not told.
							stopWorker = true;
						}
					}
				}
			});

			workerThread.start();
		} catch (Exception e) {
		}
	}
	
	boolean didPrinterAcknowledge(byte[] packetBytes){
		// Byte 6 is the ASCII ACK control code: [6] and [6,6] pass, while [6,6,6], [6,0] or an
		// empty array fail.
		if(packetBytes.length == 2){
			byte packet1 = packetBytes[0];
			byte packet2 = packetBytes[1];
			return packet1 == 6 && packet2 == 6;
		} else if(packetBytes.length == 1){
			byte packet1 = packetBytes[0];
			return packet1 == 6;
		}
		return false;
	}
	
	void setStatus(PrinterState state){
		Log.i(TAG, ""+state);
		this.state = state;
	}
	
	/** Hex formatting of bytes received from the printer */
	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Masking with 0xFF removes sign extension, so byte -1 becomes 255 and prints "FF", and byte 6
	 * prints "06"; each byte yields exactly two uppercase digits.
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}

}
