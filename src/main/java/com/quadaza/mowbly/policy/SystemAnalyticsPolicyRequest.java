package com.quadaza.mowbly.policy;

/**
 * Represents a client request for {@link SystemAnalyticsPolicy}.
 */
public interface SystemAnalyticsPolicyRequest extends PolicyRequest {
    
    /**
     * Returns time elapsed (in milliseconds) since
     * last time analytics data was synced to 
     * mowbly server.
     */
    public long getElapsedTime();
}
