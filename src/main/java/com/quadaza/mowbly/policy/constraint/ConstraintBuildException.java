/*
 * Signals that building or populating constraints failed; with the cause-taking constructor, the
 * inherited getMessage reports the cause's message instead of its own.
 */
package com.quadaza.mowbly.policy.constraint;

/**
 * Thrown when constraint creation or population fails.
 */
public class ConstraintBuildException extends ConstraintException {

	private static final long serialVersionUID = -1548879512607488753L;

	public ConstraintBuildException() {
        super();
    }

    public ConstraintBuildException(String message) {
        super(message);
    }
    
    public ConstraintBuildException(Throwable cause) {
        super(cause);
    }

}
