/*
 * Single-method contract for sending a text string to a printer.
 */
package com.fenlanix.bluetooth.android;

public interface PrinterInterface {
	void print(String data);
}
