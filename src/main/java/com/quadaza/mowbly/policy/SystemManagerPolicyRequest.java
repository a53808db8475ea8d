package com.quadaza.mowbly.policy;

/**
 * The value is checked as given, and SystemManagerPolicy does not treat -1 as unknown.
 */
public interface SystemManagerPolicyRequest extends PolicyRequest {
    
    /**
     * Returns time elapsed (in milliseconds) since
     * last update checked or notified.
     */
    public long getElapsedTime();
}
