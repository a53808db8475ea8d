package com.quadaza.mowbly.accounts;

/**
 * The server refused a request for the user: its code and message.
 */
public class AuthenticationException extends Exception {

	private final int code;

	public AuthenticationException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
