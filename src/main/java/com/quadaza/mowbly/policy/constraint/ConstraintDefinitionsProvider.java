package com.quadaza.mowbly.policy.constraint;

/**
 * Provides the {@link ConstraintDefinitions} known to a policy.
 */
public interface ConstraintDefinitionsProvider {

    /**
     * Each policy here returns its static, shared definitions.
     */
    public ConstraintDefinitions getDefinitions();
    
}
