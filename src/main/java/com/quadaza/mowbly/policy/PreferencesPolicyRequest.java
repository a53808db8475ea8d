package com.quadaza.mowbly.policy;

/**
 * This is not a PolicyRequest subtype, so requests given to PreferencesPolicy must implement both.
 */
public interface PreferencesPolicyRequest {

    /**
     * Returns the approximate size in bytes of preferences used.
     */
    public long getPreferencesSizeUsed();
}
