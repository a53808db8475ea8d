package com.quadaza.mowbly.policy.constraint;

/**
 * Implementation of {@link Constraint} interface for primitive
 * integer types (and long).
 * 
 */
public class ConditionalConstraint extends BaseConstraint {
    
    /**
     * Operator to be used when enforcing MAX constraint
     */
    public static final String MAX = "max";
    
    /**
     * Operator to be used when enforcing MIN constraint
     */
    public static final String MIN = "min";
    
    /**
     * Operator to be used when EQUALS constraint
     */
    public static final String EQUALS = "equal";

    /**
     * Converts the Object to long value
     * 
     * @param value
     * @return long
     */
    public static long getAsLong(Object value) {
        // An Integer is widened. Anything else is cast to Long, so other types throw
        // ClassCastException and null throws NullPointerException.
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        return ((Long) value).longValue();
    }
    
    /**
     * @see com.quadaza.mowbly.policy.constraint.Constraint#apply(Object)
     */
    public void apply(Object value)
        throws ConstraintViolationException {
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IllegalArgumentException("value has to be an integer or long");
        }
        
        apply(getAsLong(value));
    }
    
    /**
     * Determine if the given integer matches the constraint criteria.
     * If it properly matches the criteria, it does nothing.
     * Incase of mismatch or error, throws ConstraintViolationException.
     * 
     * @param value
     * @throws ConstraintViolationException
     */
    public void apply(int value)
        throws ConstraintViolationException {
        apply((long) value);
    }

    /**
     * Determine if the given long matches the constraint criteria.
     * If it properly matches the criteria, it does nothing.
     * Incase of mismatch or error, throws ConstraintViolationException.
     * 
     * @param value
     * @throws ConstraintViolationException
     */
    public void apply(long value)
        throws ConstraintViolationException {
        // Bounds are inclusive: with "max" and 10, 10 passes and 11 fails. With "min" and 10, 9
        // fails. An unrecognised operator checks nothing, but the cloud value is still converted
        // first.
        long cloudValue = getAsLong(mCloudValue);
        if (MIN.equals(mOperator)) {
            if (value < cloudValue) {
                raiseException(value + " is less than " + cloudValue);
            }
        } else if (MAX.equals(mOperator)) {
            if (value > cloudValue) {
                raiseException(value + " is greater than " + cloudValue);
            }
        } else if (EQUALS.equals(mOperator)) {
            if (value != cloudValue) {
                raiseException(value + " is not equal to " + cloudValue);
            }
        }
    }
    
}
