package com.quadaza.mowbly.android.util;

/**
 * Mowbly Security exception.
 */

public class MowblySecurityException extends Exception {

	/**
	 * Default UID.
	 */
	
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * @param message The security exception message.
	 */
	
	public MowblySecurityException(String message) {
		super(message);
	}
	
	/**
	 * Constructor.
	 * @param e The exception object.
	 */
	
	public MowblySecurityException(Throwable e) {
		super(e);
	}
	
	/**
	 * Constructor.
	 * @param message The security exception message.
	 * @param e The exception object.
	 */
	
	public MowblySecurityException(String message, Throwable e) {
		super(message, e);
	}
}
