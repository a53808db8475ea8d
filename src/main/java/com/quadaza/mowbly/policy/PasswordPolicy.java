/*
 * Declares the password constraints a policy may carry: length bounds, expiry time, remembered
 * previous values, strength, maximum attempts and whether the user may change the password. Each
 * name maps to its constraint class for the inherited build step, and constraints are later read
 * by name.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.BooleanConstraint;
import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

public class PasswordPolicy extends ConstraintsAwarePolicy {

    public static final String NAME = "PasswordPolicy";

    public static final String MIN_LENGTH_CONSTRAINT = "min_length";

    public static final String MAX_LENGTH_CONSTRAINT = "max_length";

    public static final String EXPIRY_TIME_CONSTRAINT = "expiry_time";

    public static final String REMEMBER_NO_OF_LAST_VALUES_CONSTRAINT =
            "remember_no_of_last_values";

    public static final String STRENGTH_CONSTRAINT = "strength";

    public static final String MAX_ATTEMPTS_CONSTRAINT = "max_attempts";

    public static final String ALLOW_USER_TO_CHANGE_CONSTRAINT = "allow_user_to_change";


    /**
     * Only allow_user_to_change is a boolean flag; every other entry is a ConditionalConstraint
     * limit.
     */
    protected static final ConstraintDefinitions sConstraintDefinitions =
            new ConstraintDefinitions() {
                {
                    add(ALLOW_USER_TO_CHANGE_CONSTRAINT, BooleanConstraint.class);
                    add(EXPIRY_TIME_CONSTRAINT, ConditionalConstraint.class);
                    add(MIN_LENGTH_CONSTRAINT, ConditionalConstraint.class);
                    add(MAX_ATTEMPTS_CONSTRAINT, ConditionalConstraint.class);
                    add(REMEMBER_NO_OF_LAST_VALUES_CONSTRAINT, ConditionalConstraint.class);
                    add(MAX_LENGTH_CONSTRAINT, ConditionalConstraint.class);
                    add(STRENGTH_CONSTRAINT, ConditionalConstraint.class);
                }
            };

    public PasswordPolicy(ConstraintsBuilder builder) {
        super(builder);
    }

    /**
     * Returns the single static definitions object shared by all PasswordPolicy instances.
     */
    @Override
    public ConstraintDefinitions getDefinitions() {
        return sConstraintDefinitions;
    }

    @Override
    public void enforce(PolicyRequest request) throws PolicyViolationException {
    }

    @Override
    public String getName() {
        return NAME;
    }
}
