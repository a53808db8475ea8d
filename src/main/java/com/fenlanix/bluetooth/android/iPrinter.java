package com.fenlanix.bluetooth.android;

import com.quadaza.mowbly.log.Logger;

/**
 * Printer that connects to a Bluetooth device by address and sends it a message
 *
 */
public class iPrinter{
	
	protected static final String TAG = "BluetoothIPrinter";
	protected static final Logger logger = Logger.getLogger();
	
	
	// calculates printed width of a string: half-width characters count 1, others 2
    private static int getLength(String dataString) {
    	char[] ch = dataString.toCharArray();
        int length = 0;
        
        for (int i = 0; i < ch.length; i++) {
            if ((ch[i] >= 0xFF61 && ch[i] <= 0xFF9F)
                    || (ch[i] >= 0x0020 && ch[i] <= 0x007E))
                length++;
            else
                length += 2;
        }

        return length;
    }

	
	
	
	/**
	 * Prints a message on a given bluetooth device address using 
	 * the PrinterType.T5.
	 * 
	 * @param address The bluetooth address of the printer.
	 * @param message The message to print.
	 * @return 0 on success, -1 on failure.
	 */
	public static int send(String address, String message){
		try{
			BluetoothPrinter printer = new BluetoothPrinter(address);
			printer.setCurrentPrintType(PrinterType.T5);
			if (printer.open() == 0) {
				printer.send(message);
	        } else {
				return -1;
			}
			try {
				// The 1000 ms pause comes before close. If it is interrupted, the error is logged
				// and close still runs.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				logger.error(TAG, "Error sending - " + e.getLocalizedMessage());
			}
			printer.close();
			
			// An interrupt during this pause after close makes the method return -1.
			Thread.sleep(300);
			return 0;
		
		} catch (Exception e){
			return -1;
		}
	}
	
	/**
	 * Prints a byte message on a given bluetooth device address using 
	 * the PrinterType.T5.
	 * 
	 * @param address The bluetooth address of the printer.
	 * @param message The bytes to print.
	 * @return 0 on success, -1 on failure.
	 */
	public static int send(String address, byte[] message){
		try{
			BluetoothPrinter printer = new BluetoothPrinter(address);
			printer.setCurrentPrintType(PrinterType.T5);
			if (printer.open() == 0) {
				printer.send(message);
	        } else {
				return -1;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				logger.error(TAG, "Error sending - " + e.getLocalizedMessage());
			}
			printer.close();
			
			Thread.sleep(300);
			return 0;
		
		} catch (Exception e){
			return -1;
		}
	}
	
	/**
	 * The printer is built outside the try, so an exception from the constructor propagates
	 * instead of returning -1. The pause before close is only 300 ms here.
	 */
	public static int sendBarcode(String address, String code128) {
		BluetoothPrinter printer = new BluetoothPrinter(address);
		printer.setCurrentPrintType(PrinterType.T5);
		try {
			if (printer.open() == 0) {
	        	printer.send(printer.getBarcode(code128));
	        } else {
				return -1;
			}
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				logger.error(TAG, "Error sending barcode - " + e.getLocalizedMessage());
			}
			printer.close();
			
			Thread.sleep(300);
			return 0;
	        
		} catch(Exception e) {
			return -1;
		}
	}
}
