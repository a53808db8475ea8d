package com.quadaza.mowbly.policy.constraint;

/**
 * Implementation of {@link com.quadaza.mowbly.policy.constraint.Constraint} interface for primitive
 * string types.
 */
public class StringConstraint extends BaseConstraint {

    /**
     * Casts to string value
     * 
     * @param value
     * @return String
     */
    private static String getAsString(Object value) {
        return (String) value;
    }
    
    /**
     * @see com.quadaza.mowbly.policy.constraint.Constraint#apply(Object)
     */
    public void apply(Object value)
        throws ConstraintViolationException {
        // Null is rejected here, though apply(String) accepts it.
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("value has to be a string");
        }
        
        apply(getAsString(value));
    }

    /**
     * Checks if the value string matches with constraint's
     * user defined string value.
     * 
     * @param value
     * @throws ConstraintViolationException
     */
    public void apply(String value)
        throws ConstraintViolationException {
        String cloudValue = getAsString(mCloudValue);
        
        // An exact, case-sensitive match. A null value fails as a violation, while a null cloud
        // value throws NullPointerException.
        if (!cloudValue.equals(value)) {
            raiseException(value + " is not equal to " + cloudValue);
        }
    }

}
