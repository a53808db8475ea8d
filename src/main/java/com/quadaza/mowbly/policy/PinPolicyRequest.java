/*
 * Tells PinPolicy whether PIN access is requested, and gives the timestamp its time_out constraint
 * receives.
 */
package com.quadaza.mowbly.policy;

public interface PinPolicyRequest extends PolicyRequest {

    boolean isPinAccess();

    long getTimeStamp();

}
