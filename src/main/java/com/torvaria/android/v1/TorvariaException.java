package com.torvaria.android.v1;

/**
 * An error of the Torvaria service: its int code (an "Error=n" answer of the server, or one of the
 * client's own: 6 unknown answer, 7 HTTP error, 8 empty answer, 20 no marketing host,
 * 21 no tracking host, 23 no integration key, 24 bad url) and, for HTTP errors, the reason.
 */
public class TorvariaException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public TorvariaException(final int errorCode) {
		this(errorCode, null);
	}

	public TorvariaException(final int errorCode, final String reason) {
		super("Torvaria error " + errorCode + (reason != null ? ": " + reason : ""));
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
