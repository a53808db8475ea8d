/*
 * Checked exception raised when a pack operation fails, optionally carrying a message.
 */
package com.quadaza.mowbly.pack;

public class PackException extends Exception {

	private static final long serialVersionUID = -7379613098529663859L;

	public PackException() {
		super();
	}
	
	public PackException(String detailMessage) {
		super(detailMessage);
	}
}
