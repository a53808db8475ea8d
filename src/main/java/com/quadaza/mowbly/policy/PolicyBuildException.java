/*
 * Reports a failure to build a policy from its data. When built around a cause, PolicyException
 * makes getMessage and getCause return that cause's details.
 */
package com.quadaza.mowbly.policy;

public class PolicyBuildException extends PolicyException {

    private static final long serialVersionUID = -2342930706961185065L;

    public PolicyBuildException() {
        super();
    }

    public PolicyBuildException(String message) {
        super(message);
    }

    public PolicyBuildException(Throwable throwable) {
        super(throwable);
    }
}
