/*
 * Supplies the SMS-or-email choice and the prior SMS count that MessagePolicy.enforce reads.
 */
package com.quadaza.mowbly.policy;

public interface MessagePolicyRequest extends PolicyRequest {

    int getNumberOfSMSSent();

    boolean isEmailRequest();

    boolean isSMSRequest();
}
