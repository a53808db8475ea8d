package com.fenlanix.bluetooth.android;

/**
 * PrinterType allows user to select bluetooth printer type
 * 
 * T9, T8, T5, TIII
 */
public enum PrinterType {
	/**
	 * Model selector; iPrinter always sets T5.
	 */
	T9, T8, T5, TIII
}
