/*
 * Supplies the elapsed time that PolicyManagerPolicy applies to its update-frequency constraint.
 */
package com.quadaza.mowbly.policy;

public interface PolicyManagerPolicyRequest extends PolicyRequest {

     long getElapsedTime();
}
