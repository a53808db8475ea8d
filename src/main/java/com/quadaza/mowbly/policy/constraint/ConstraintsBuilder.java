package com.quadaza.mowbly.policy.constraint;

/**
 * Builds the {@link Constraints} of a policy from the
 * {@link ConstraintDefinitions} given by a provider.
 */
public interface ConstraintsBuilder {

    /**
     * @param defProvider provider of the {@link ConstraintDefinition}s
     * @param policy the policy to build the constraints for
     * @return the built constraints
     */
    public Constraints build(ConstraintDefinitionsProvider defProvider,
			String policy) throws ConstraintBuildException;
    
}
