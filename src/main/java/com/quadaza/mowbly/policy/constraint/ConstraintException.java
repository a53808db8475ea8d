package com.quadaza.mowbly.policy.constraint;

/**
 * Base exception class returned by constraint
 * execution which has caused the failure.
 */
public class ConstraintException extends Exception {

	private static final long serialVersionUID = 5275909903199383656L;

	/**
	 * The cause of this exception
	 */
	protected Throwable mCause;

	public ConstraintException() {
		super();
	}

	public ConstraintException(String message) {
		super(message);
	}

	public ConstraintException(Throwable cause) {
		// The cause is kept in mCause rather than passed to super, so getCause and getMessage
		// below report it.
		mCause = cause;
	}

	public Throwable getCause() {
		return mCause;
	}

	public String getMessage() {
		// Prefers the cause's message, which may be null, over this exception's own.
		return mCause != null ? mCause.getMessage() :
			super.getMessage();
	}

}
