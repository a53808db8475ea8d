package com.quadaza.mowbly.policy;

/**
 * A policy request. This abstracts a set of variables that needs to be sent for enforcing a policy.
 */
public interface PolicyRequest {
}
