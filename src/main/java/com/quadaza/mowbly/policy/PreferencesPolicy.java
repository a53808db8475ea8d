package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

/**
 * Enforces a ceiling on preferences size through the single max_preferences_size conditional
 * constraint.
 */
public class PreferencesPolicy extends ConstraintsAwarePolicy {
    
    public static final String NAME = "PreferencesPolicy";
    public static final String MAX_PREFERENCES_SIZE_CONSTRAINT = "max_preferences_size";
    /**
     * Shared by every instance. ConstraintDefinitions.add replaces any earlier definition with the
     * same name.
     */
    protected static final ConstraintDefinitions sConstraintDefinitions =
        new ConstraintDefinitions() {
            {
                add(MAX_PREFERENCES_SIZE_CONSTRAINT, ConditionalConstraint.class);
            }
        };
    
    public PreferencesPolicy(ConstraintsBuilder cb) {
        super(cb);
    }

    /**
     * @see com.quadaza.mowbly.policy.Policy#getName()
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * @see com.quadaza.mowbly.policy.ConstraintsAwarePolicy#getDefinitions()
     */
    @Override
    public ConstraintDefinitions getDefinitions() {
        return sConstraintDefinitions;
    }

    /**
     * @see com.quadaza.mowbly.policy.Policy#enforce(com.quadaza.mowbly.policy.PolicyRequest)
     */
    @Override
    public void enforce(PolicyRequest request)
        throws PolicyViolationException {
        if (request == null) {
            throw new NullPointerException("request cannot be null");
        }
        // PreferencesPolicyRequest does not extend PolicyRequest, so the request must implement
        // both types to pass this check.
        if (!(request instanceof PreferencesPolicyRequest)) {
            throw new IllegalArgumentException("request has to be an instance of " +
                    "PreferencesPolicyRequest");
        }
        PreferencesPolicyRequest ppRequest = (PreferencesPolicyRequest) request;
        try {
            checkMaxPreferencesSize(ppRequest.getPreferencesSizeUsed());
        } catch(ConstraintViolationException e) {
            // The violation is wrapped so callers deal only with PolicyViolationException.
            throw new PolicyViolationException(e);
        }
    }

    /**
     * This api is responsible to check whether the given preferences size violates the policy.
     * PolicyImplementations can call this api when enforce method is called to validate preferences size.
     * Constraint (max_preferences_size) is checked and if violated ConstraintViolationException
     * is thrown.
     * 
     * @param size - The size in bytes of currently used preferences
     * @throws ConstraintViolationException 
     */
    protected void checkMaxPreferencesSize(long size)
        throws ConstraintViolationException {
        ConditionalConstraint constraint = (ConditionalConstraint) getConstraint(
                MAX_PREFERENCES_SIZE_CONSTRAINT);
        // With no constraint of that name, any size passes. With operator "max" and cloud value
        // 1024, a size of 1024 passes and 1025 fails.
        if (constraint != null) {
            constraint.apply(size);
        }
    }
}
