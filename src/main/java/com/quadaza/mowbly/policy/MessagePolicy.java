/*
 * Checks a message request against messaging constraints. enforce validates the request, then runs
 * the allow-SMS, maximum-SMS and silent-SMS checks for an SMS request, or the allow-email, sender
 * and silent-email checks for an email request, in that order. The allow and maximum checks look
 * their constraint up by name through the inherited getConstraint and apply it only when present,
 * so an absent constraint lets the request through. The first ConstraintViolationException stops
 * the sequence and is rethrown wrapped in a PolicyViolationException, whose getCause and
 * getMessage expose the original violation.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.policy.constraint.BooleanConstraint;
import com.quadaza.mowbly.policy.constraint.ConditionalConstraint;
import com.quadaza.mowbly.policy.constraint.ConstraintDefinitions;
import com.quadaza.mowbly.policy.constraint.ConstraintViolationException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;
import com.quadaza.mowbly.policy.constraint.StringConstraint;

public class MessagePolicy extends ConstraintsAwarePolicy {

    public static final String NAME = "MessagePolicy";

    public static final String ALLOW_SMS_CONSTRAINT = "allow_sms";

    public static final String ALLOW_EMAIL_CONSTRAINT = "allow_email";

    public static final String MAX_SMS_CONSTRAINT = "max_sms";

    public static final String SILENT_SMS_CONSTRAINT = "silent_sms";

    public static final String SENDER_EMAIL_CONSTRAINT = "sender_email";

    public static final String SILENT_EMAIL_CONSTRAINT = "silent_email";

    /**
     * Maps each constraint name to its constraint class, and every instance shares it through
     * getDefinitions. The casts in the check helpers assume these pairings; for example, max_sms
     * is cast to ConditionalConstraint.
     */
    protected static final ConstraintDefinitions sConstraintDefinitions =
            new ConstraintDefinitions() {
                {
                    add(ALLOW_SMS_CONSTRAINT, BooleanConstraint.class);
                    add(ALLOW_EMAIL_CONSTRAINT, BooleanConstraint.class);
                    add(MAX_SMS_CONSTRAINT, ConditionalConstraint.class);
                    add(SILENT_SMS_CONSTRAINT, BooleanConstraint.class);
                    add(SENDER_EMAIL_CONSTRAINT, StringConstraint.class);
                    add(SILENT_EMAIL_CONSTRAINT, BooleanConstraint.class);
                }
            };

    public MessagePolicy(ConstraintsBuilder builder) {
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
            // A null request is rejected before the type check, so it surfaces as
            // NullPointerException rather than IllegalArgumentException.
            throw new NullPointerException("request cannot be null");
        }

        // Make sure its an instance of the right request type.
        if (!(request instanceof MessagePolicyRequest)) {
            throw new IllegalArgumentException(
                    "request has to be an instance of MessagePolicyRequest");
        }

        // Enforce constraints for the provided request.
        MessagePolicyRequest messageRequest = (MessagePolicyRequest) request;
        // The SMS test comes first, so a request reporting both kinds gets only the SMS checks,
        // and one reporting neither passes without any check.
        try {
            // Message either contains sms or email request.
            if (messageRequest.isSMSRequest()) {

                // Check SMS constraint.
                checkSMSAllowed();

                // Check MAX SMS constraint.
                checkMaxSMSAllowed(messageRequest.getNumberOfSMSSent());

                // Check SILENT SMS constraint.
                checkSilentSMS();

            } else if (messageRequest.isEmailRequest()) {

                // Check EMAIL constraint.
                checkEmailAllowed();

                // Check SENDER EMAIL constraint.
                checkSenderEmail();

                // Check SILENT EMAIL constraint.
                checkSilentEmail();
            }
        } catch (ConstraintViolationException e) {

            // Consolidate all constraint violations into a single exception.
            throw new PolicyViolationException(e);
        }
    }

    /**
     * Shared by the allow-SMS and allow-email checks. The cast assumes the name is registered as a
     * BooleanConstraint, and true is the value handed to apply.
     */
    private void checkBooleanConstraint(String constraintName)
            throws ConstraintViolationException {

        // Get the constraint.
        BooleanConstraint booleanConstraint =
                (BooleanConstraint) getConstraint(constraintName);
        // A policy built without this constraint places no restriction on it.
        if (booleanConstraint != null) {
            // Check the constraint.
            booleanConstraint.apply(true);
        }
    }

    /**
     * Used only for max_sms; the caller supplies the already-adjusted count to apply.
     */
    private void checkConditionalConstraint(String constraintName, int currentValue)
            throws ConstraintViolationException {

        // Get the constraint.
        ConditionalConstraint conditionalConstraint =
                (ConditionalConstraint) getConstraint(constraintName);
        if (conditionalConstraint != null) {
            // Check the constraint.
            conditionalConstraint.apply(currentValue);
        }
    }

    protected void checkSMSAllowed() throws ConstraintViolationException {

        // Check BooleanConstraint.
        this.checkBooleanConstraint(ALLOW_SMS_CONSTRAINT);
    }

    /**
     * Adds one to the count already sent so the constraint judges the total including this
     * message: with 4 sent, the value applied is 5.
     */
    protected void checkMaxSMSAllowed(int numberOfSMSSent) throws ConstraintViolationException {

        // Check ConditionalConstraint.
        this.checkConditionalConstraint(MAX_SMS_CONSTRAINT, numberOfSMSSent + 1);
    }

    protected void checkEmailAllowed() throws ConstraintViolationException {

        // Check BooleanConstraint.
        this.checkBooleanConstraint(ALLOW_EMAIL_CONSTRAINT);
    }

    protected void checkSenderEmail() throws ConstraintViolationException {
    }

    protected void checkSilentEmail() throws ConstraintViolationException {
    }

    protected void checkSilentSMS() throws ConstraintViolationException {
    }

    @Override
    public String getName() {
        return NAME;
    }
}
