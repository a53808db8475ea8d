package com.quadaza.mowbly.android.util;

/**
 * Mowbly SSL exception.
 */

public class MowblySSLCertificateException extends MowblySecurityException {

	/**
	 * Default UID.
	 */
	
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * @param message The security exception message.
	 */
	
	public MowblySSLCertificateException(String message) {
		super(message);
	}
	
	/**
	 * Constructor.
	 * @param e The exception object.
	 */
	
	public MowblySSLCertificateException(Throwable e) {
		super(e);
	}
	
	/**
	 * Constructor.
	 * @param message The security exception message.
	 * @param e The exception object.
	 */
	
	public MowblySSLCertificateException(String message, Throwable e) {
		super(message, e);
	}
}
