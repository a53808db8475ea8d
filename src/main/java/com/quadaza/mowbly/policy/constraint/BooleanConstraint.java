package com.quadaza.mowbly.policy.constraint;

/**
 * Implementation of {@link com.quadaza.mowbly.policy.constraint.Constraint} interface for primitive
 * boolean types.
 */
public class BooleanConstraint extends BaseConstraint {

    /**
     * Casts to boolean value
     * 
     * @param value
     * @return boolean
     */
    private static boolean getAsBoolean(Object value) {
        return ((Boolean) value).booleanValue();        
    }
    
    /**
     * @see com.quadaza.mowbly.policy.constraint.Constraint#apply(Object)
     */
    public void apply(Object value)
        throws ConstraintViolationException {
        // Rejects null and non-Boolean values before the cast below.
        if (!(value instanceof Boolean)) {
            throw new IllegalArgumentException("value has to be a boolean");
        }
        
        apply(getAsBoolean(value));
    }

    /**
     * Checks if the value matches with constraint's
     * user defined boolean value.
     * 
     * @param value
     * @throws ConstraintViolationException
     */
    public void apply(boolean value)
        throws ConstraintViolationException {
        // The cloud value must be a Boolean. Null or another type throws a runtime exception
        // rather than a violation.
        boolean cloudValue = getAsBoolean(mCloudValue);        
        if (cloudValue != value) {
            raiseException(value + " is not equal to " + cloudValue);
        }
    }
}
