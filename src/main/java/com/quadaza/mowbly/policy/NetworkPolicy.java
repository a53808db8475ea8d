/*
 * Restricts requests by network type. enforce rejects null and non-NetworkPolicyRequest arguments,
 * then passes the request's network type string through checkNetworkType and checkArrayConstraint
 * to the network_type constraint. When the policy holds no such constraint the request passes. A
 * ConstraintViolationException from the constraint is rethrown wrapped in a
 * PolicyViolationException.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.ArrayConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

public class NetworkPolicy extends ConstraintsAwarePolicy {

    public static final String NAME = "NetworkPolicy";

    public static final String NETWORK_TYPE_CONSTRAINT = "network_type";

    /**
     * Registers network_type as the only constraint, typed as an ArrayConstraint, which the cast
     * in checkArrayConstraint assumes.
     */
    protected static final ConstraintDefinitions sConstraintDefinitions
            = new ConstraintDefinitions() {
        {
            add(NETWORK_TYPE_CONSTRAINT, ArrayConstraint.class);
        }
    };

    public NetworkPolicy(ConstraintsBuilder builder) {
        super(builder);
    }

    @Override
    public ConstraintDefinitions getDefinitions() {
        return sConstraintDefinitions;
    }

    @Override
    public void enforce(PolicyRequest request) throws PolicyViolationException {
        // Make sure we're not making any illegal request.
        if (request == null) {
            throw new NullPointerException("request cannot be null");
        }

        // Make sure its an instance of the right request type.
        if (!(request instanceof NetworkPolicyRequest)) {
            throw new IllegalArgumentException("request has to be an instance of NetworkPolicyRequest");
        }

        // The cast follows the instanceof test above, so it cannot fail here.
        NetworkPolicyRequest networkRequest = (NetworkPolicyRequest) request;
        try {
            // Check NETWORK-TYPE constraint.
            checkNetworkType(networkRequest.getNetworkType());
        } catch (ConstraintViolationException e) {
            // Consolidate all constraint violations into a single exception.
            throw new PolicyViolationException(e);
        }
    }

    /**
     * Protected, so a subclass can reuse it for other array constraints by name. A missing
     * constraint leaves the value unchecked.
     */
    protected void checkArrayConstraint(String constraintName, String networkType)
            throws ConstraintViolationException {

        // Get the constraint.
        ArrayConstraint arrayConstraint = (ArrayConstraint) getConstraint(constraintName);
        if (arrayConstraint != null) {
            // Check the constraint.
            arrayConstraint.apply(networkType);
        }
    }

    protected void checkNetworkType(String networkType) throws ConstraintViolationException {

        // Check ArrayConstraint.
        this.checkArrayConstraint(NETWORK_TYPE_CONSTRAINT, networkType);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
