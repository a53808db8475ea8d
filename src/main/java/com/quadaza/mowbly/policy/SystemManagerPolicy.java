/*
 * Checks the time since the last update check against a ConditionalConstraint named
 * update-frequency. enforce accepts only a SystemManagerPolicyRequest, passes its elapsed time to
 * checkUpdateFrequency, and wraps any ConstraintViolationException in PolicyViolationException.
 * The constraint is looked up by name through the inherited getConstraint.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

/**
 * Represents the update frequency policy, enforced on
 * {@link SystemManagerPolicyRequest#getElapsedTime()} 
 * which is time since last check to server.
 * 
 * {@link ConditionalConstraint}
 * {@link PolicyViolationException}
 */
public class SystemManagerPolicy extends ConstraintsAwarePolicy {

    public static final String POLICY_NAME = "SystemManagerPolicy";
    
    public static final String UPDATE_FREQUENCY_CONSTRAINT = "update-frequency";

    /**
     * Shared by all instances; the instance-initializer block of the anonymous subclass adds the
     * single update-frequency definition when the class is loaded.
     */
    protected static final ConstraintDefinitions sConstraintDefinitions =
        new ConstraintDefinitions() {
            {
                add(UPDATE_FREQUENCY_CONSTRAINT, ConditionalConstraint.class);
            }
        };

    public SystemManagerPolicy(ConstraintsBuilder cb) {
        super(cb);
    }

    @Override
    public ConstraintDefinitions getDefinitions() {
        return sConstraintDefinitions;
    }

	@Override
	public String getName() {
		return POLICY_NAME;
	}

	
    /**
     * @see com.quadaza.mowbly.policy.Policy#enforce(com.quadaza.mowbly.policy.PolicyRequest)
     */
    @Override
    public void enforce(PolicyRequest request)
        throws PolicyViolationException {
        // A null request fails instanceof as well, so it ends in IllegalArgumentException.
        if (!(request instanceof SystemManagerPolicyRequest)) {
            throw new IllegalArgumentException("request has to be an instance of " +
            		                                "SystemManagerPolicyRequest");
        }
        
        long elapsedTime = ((SystemManagerPolicyRequest)request).getElapsedTime();
        try {
            checkUpdateFrequency(elapsedTime);
        } catch(ConstraintViolationException e) {
            throw new PolicyViolationException(e);
        }
    }
    
    private void checkUpdateFrequency(long elapsedTime)
        throws ConstraintViolationException {            
            ConditionalConstraint constraint = (ConditionalConstraint) getConstraint(
                    UPDATE_FREQUENCY_CONSTRAINT);
            // Unlike the analytics policy, -1 gets no special treatment and is applied like any
            // other value. Example: with operator min and cloud value 3600000, an elapsed time of
            // 1200000 raises a violation whose reason reads 1200000 is less than 3600000.
            if (constraint != null) {
                constraint.apply(elapsedTime);
            }        
    }

}
