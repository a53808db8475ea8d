/*
 * Governs PIN use. build runs the inherited build on the policy data, then adds defaults for
 * use_password_as_pin and use_pin_offline when the data lacks them; the latter default comes from
 * an Android string resource read through the stored Context. enforce acts only on PIN-access
 * requests: it applies the access_pin constraint, then the time_out constraint to the request's
 * timestamp, and wraps the first ConstraintViolationException in a PolicyViolationException.
 * Constraints absent from the built policy are skipped.
 */
package com.quadaza.mowbly.policy;

import android.content.Context;

import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.policy.constraint.BooleanConstraint;
import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.Constraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;

public class PinPolicy extends ConstraintsAwarePolicy {

    public static final String NAME = "PinPolicy";

    public static final String ACCESS_PIN_CONSTRAINT = "access_pin";

    public static final String USE_PASSWORD_AS_PIN_CONSTRAINT = "use_password_as_pin";

    public static final String EXPIRY_TIME_CONSTRAINT = "expiry_time";

    public static final String REMEMBER_NO_OF_LAST_VALUES_CONSTRAINT =
            "remember_no_of_last_values";

    public static final String MAX_ATTEMPTS_CONSTRAINT = "max_attempts";

    public static final String ALLOW_USER_TO_CHANGE_CONSTRAINT = "allow_user_to_change";

    public static final String TIME_OUT_CONSTRAINT = "time_out";

    public static final String USE_PIN_OFFLINE_CONSTRAINT = "use_pin_offline";


    /**
     * Four entries are boolean flags and four are ConditionalConstraint limits (expiry, timeout,
     * attempts, remembered values). This matches the casts in checkPinAccess and checkTimeOut.
     */
    protected static final ConstraintDefinitions sConstraintDefinitions =
            new ConstraintDefinitions() {
                {
                    add(ALLOW_USER_TO_CHANGE_CONSTRAINT, BooleanConstraint.class);
                    add(EXPIRY_TIME_CONSTRAINT, ConditionalConstraint.class);
                    add(TIME_OUT_CONSTRAINT, ConditionalConstraint.class);
                    add(MAX_ATTEMPTS_CONSTRAINT, ConditionalConstraint.class);
                    add(REMEMBER_NO_OF_LAST_VALUES_CONSTRAINT, ConditionalConstraint.class);
                    add(ACCESS_PIN_CONSTRAINT, BooleanConstraint.class);
                    add(USE_PASSWORD_AS_PIN_CONSTRAINT, BooleanConstraint.class);
                    add(USE_PIN_OFFLINE_CONSTRAINT, BooleanConstraint.class);
                }
            };

    /**
     * Read by build for the use_pin_offline default, so it must be non-null whenever the policy
     * data omits that constraint.
     */
    public Context context;

    public PinPolicy(ConstraintsBuilder builder, Context context) {
        super(builder);
        this.context = context;
    }

    @Override
    public ConstraintDefinitions getDefinitions() {
        return sConstraintDefinitions;
    }

    @Override
    public void enforce(PolicyRequest request) throws PolicyViolationException {
        // There is no separate null check, so a null request fails instanceof and is reported as
        // IllegalArgumentException.
        if (!(request instanceof PinPolicyRequest)) {
            throw new IllegalArgumentException("request has to be an instance of PinPolicyRequest");
        }
        PinPolicyRequest pinPolicyRequest = (PinPolicyRequest) request;

        // Check if Pin access requested
        if (pinPolicyRequest.isPinAccess()) {
            try {
                // Check ACCESS PIN constraint.
                checkPinAccess();
                // Check TIME OUT constraint.
                checkTimeOut(pinPolicyRequest.getTimeStamp());
            } catch (ConstraintViolationException e) {
                throw new PolicyViolationException(e);
            }
        }
    }

    protected void checkPinAccess() throws ConstraintViolationException {

        // Check Pin access constraint
        BooleanConstraint accessPin = (BooleanConstraint) getConstraint(ACCESS_PIN_CONSTRAINT);
        if (accessPin != null) {
            accessPin.apply(true);
        }
    }

    protected void checkTimeOut(long timeStamp) throws ConstraintViolationException {

        // Check time out constraint
        ConditionalConstraint timeOutPolicy =
                (ConditionalConstraint) getConstraint(TIME_OUT_CONSTRAINT);
        // The null test runs first, so getCloudValue is never called on a missing constraint. A
        // cloud value of -1 marks the timeout as disabled, so apply is skipped.
        if (timeOutPolicy != null
                && ConditionalConstraint.getAsLong(timeOutPolicy.getCloudValue()) != -1L) {
            // Enforce when policy is enabled
            timeOutPolicy.apply(timeStamp);
        }
    }

    @Override
    public void build(String data) throws PolicyBuildException {
        try {
            // Defaults are added only after the parent build, so getConstraint reflects what the
            // data itself defined.
            super.build(data);
            // Check if use password as pin constraint is defined in the policy
            if (getConstraint(USE_PASSWORD_AS_PIN_CONSTRAINT) == null) {
                // Creates a constraint from the class registered for this name and gives it the
                // cloud value false before adding it to the inherited list.
                Constraint constraint = getDefinitions().get(USE_PASSWORD_AS_PIN_CONSTRAINT).create();
                constraint.setCloudValue(false);
                mConstraints.add(constraint);
            }

            // Check if use pin offline constraint is defined in the policy
            if (getConstraint(USE_PIN_OFFLINE_CONSTRAINT) == null) {
                Constraint constraint = getDefinitions().get(USE_PIN_OFFLINE_CONSTRAINT).create();
                // Boolean.valueOf yields true only for the resource text "true" in any letter
                // case; any other text gives false.
                constraint.setCloudValue(Boolean.valueOf(context.getResources().getString(R.string.use_pin_offline)));
                mConstraints.add(constraint);
            }
        } catch (InstantiationException e) {
            throw new PolicyBuildException(e);
        } catch (IllegalAccessException e) {
            throw new PolicyBuildException(e);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }
}
