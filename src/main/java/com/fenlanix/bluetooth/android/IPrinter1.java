package com.fenlanix.bluetooth.android;

public interface IPrinter1 {
	/**
	 * Implementations print the given text; BasePrinter's own version does nothing.
	 */
	void print(String data);
}
