/*
 * Checks elapsed time against an update frequency. enforce requires a PolicyManagerPolicyRequest,
 * takes its elapsed time and applies the update-frequency ConditionalConstraint to it, wrapping a
 * violation in a PolicyViolationException. With no such constraint in the built policy, any
 * elapsed time passes.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

public class PolicyManagerPolicy extends ConstraintsAwarePolicy {

    public static final String POLICY_NAME = "PolicyManagerPolicy";

    /**
     * Spelled with a hyphen, unlike the underscore names of the other policies; getConstraint
     * lookups use this exact string.
     */
    public static final String UPDATE_FREQUENCY_CONSTRAINT = "update-frequency";

    protected static final ConstraintDefinitions sConstraintDefinitions =
            new ConstraintDefinitions() {

                {
                    add(UPDATE_FREQUENCY_CONSTRAINT, ConditionalConstraint.class);
                }
            };

    public PolicyManagerPolicy(ConstraintsBuilder builder) {
        super(builder);
    }

    @Override
    public String getName() {
        return POLICY_NAME;
    }

    @Override
    public ConstraintDefinitions getDefinitions() {
        return sConstraintDefinitions;
    }

    @Override
    public void enforce(PolicyRequest request) throws PolicyViolationException {

        // Make sure its an instance of the right request type.
        if (!(request instanceof PolicyManagerPolicyRequest)) {
            throw new IllegalArgumentException(
                    "request has to be an instance of SystemManagerPolicyRequest");
        }

        // A null request already failed the instanceof test above and was reported as
        // IllegalArgumentException.
        PolicyManagerPolicyRequest policyManagerPolicyRequest = (PolicyManagerPolicyRequest) request;

        // Get elapsed time.
        long elapsedTime = policyManagerPolicyRequest.getElapsedTime();

        try {

            // Check UPDATE-FREQUENCY constraint.
            checkUpdateFrequency(elapsedTime);

        } catch (ConstraintViolationException e) {

            // Consolidate all constraint violations into a single exception.
            throw new PolicyViolationException(e);
        }
    }

    /**
     * The elapsed time is passed through unchanged, with no unit conversion, so the constraint
     * sees it in whatever unit getElapsedTime reports.
     */
    private void checkUpdateFrequency(long elapsedTimeFromLastUpdate) throws
            ConstraintViolationException {

        // Get the constraint.
        ConditionalConstraint conditionalConstraint =
                (ConditionalConstraint) getConstraint(UPDATE_FREQUENCY_CONSTRAINT);
        if (conditionalConstraint != null) {
            // Check the constraint.
            conditionalConstraint.apply(elapsedTimeFromLastUpdate);
        }
    }
}
