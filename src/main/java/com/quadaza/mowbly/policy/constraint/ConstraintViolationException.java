package com.quadaza.mowbly.policy.constraint;

/**
 * Exception class returned by constraint
 * execution which has caused the failure.
 * This would always contain {@link com.quadaza.mowbly.policy.constraint.Constraint} 
 * reference which has caused the failure originally.
 */
public class ConstraintViolationException extends ConstraintException {
    
    private static final long serialVersionUID = 4290356554915802611L;

    /**
     * The reference to actual
     * constraint that was enforced and breached.
     */
	private Constraint mConstraint;

	/**
	 * Every constructor keeps the breached constraint, so handlers can read its name, operator and
	 * cloud value.
	 */
	public ConstraintViolationException(Constraint constraint) {
		super();
		mConstraint = constraint;
	}

	public ConstraintViolationException(Constraint constraint, String message) {
		super(message);
		mConstraint = constraint;
	}

	/**
	 * The message comes from the cause through ConstraintException.getMessage.
	 */
	public ConstraintViolationException(Constraint constraint, Throwable cause) {
		super(cause);
		mConstraint = constraint;
	}

	public Constraint getConstraint() {
		return mConstraint;
	}

}
