/*
 * Signals that a request broke a policy. Policies build it around the
 * ConstraintViolationException, whose message and cause PolicyException then exposes.
 */
package com.quadaza.mowbly.policy;

public class PolicyViolationException extends PolicyException {

    private static final long serialVersionUID = -1854706383118962880L;

    public PolicyViolationException() {
        super();
    }

    public PolicyViolationException(String message) {
        super(message);
    }

    public PolicyViolationException(Throwable throwable) {
        super(throwable);
    }
}
