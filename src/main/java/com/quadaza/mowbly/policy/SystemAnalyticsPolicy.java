/*
 * Checks how long ago analytics data was last synced against a ConditionalConstraint named
 * synchronization-frequency. enforce accepts only a SystemAnalyticsPolicyRequest, reads its
 * elapsed time and hands it to checkSynchronizationFrequency, which looks the constraint up
 * through the inherited getConstraint and applies it. A ConstraintViolationException from the
 * constraint is rethrown wrapped in PolicyViolationException, so callers handle one exception
 * type.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

/**
 * Represents policy for system analytics. 
 * This defines the policy that specifies the frequency of analytics data synchronization with server. 
 */
public class SystemAnalyticsPolicy extends ConstraintsAwarePolicy {
    
    /** analytics synchronization policy name*/
    public static final String POLICY_NAME = "SystemAnalyticsPolicy";
    
    /** analytics synchronization Constraint definition name*/
    public static final String SYNCHRONIZATION_FREQUENCY_CONSTRAINT = "synchronization-frequency";

    /**
     * One instance is shared by every SystemAnalyticsPolicy; the initializer block of the
     * anonymous subclass registers the single definition when the class loads.
     */
    protected static final ConstraintDefinitions sConstraintDefinitions = new ConstraintDefinitions() {
          { add(SYNCHRONIZATION_FREQUENCY_CONSTRAINT, ConditionalConstraint.class); }
    };


    @Override
    public ConstraintDefinitions getDefinitions() {
        return sConstraintDefinitions;
    }
    
	public SystemAnalyticsPolicy(ConstraintsBuilder cb) {
		super(cb);
	}


    @Override
    public void enforce(PolicyRequest request)
        throws PolicyViolationException {
        // A null request also fails this test, so null ends in IllegalArgumentException here
        // rather than NullPointerException.
        if (!(request instanceof SystemAnalyticsPolicyRequest)) {
            throw new IllegalArgumentException("request has to be an instance of " +
            		                                "SystemAnalyticsPolicyRequest");
        }

        long elapsedTime = ((SystemAnalyticsPolicyRequest)request).getElapsedTime();
        try {
            checkSynchronizationFrequency(elapsedTime);
        } catch(ConstraintViolationException e) {
            throw new PolicyViolationException(e);
        }
    }
    
    private void checkSynchronizationFrequency(long elapsedTime)
    throws ConstraintViolationException {
    	ConditionalConstraint constraint = (ConditionalConstraint) getConstraint(
                SYNCHRONIZATION_FREQUENCY_CONSTRAINT);
    	// An elapsed time of -1 skips the check, as does a constraint that getConstraint does not
    	// return.
    	if (constraint != null && elapsedTime != -1) {
             constraint.apply(elapsedTime);
	    }
    }

	@Override
	public String getName() {
		return POLICY_NAME;
	}

}
