/*
 * Supplies the network type string that NetworkPolicy applies to its network_type constraint.
 */
package com.quadaza.mowbly.policy;

public interface NetworkPolicyRequest extends PolicyRequest {

    String getNetworkType();

}
