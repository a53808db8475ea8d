package com.quadaza.mowbly.policy.constraint;

/**
 * The cloud value must be an Array and the operator "in" or "notin". Any other operator performs
 * no check.
 */
public class ArrayConstraint extends BaseConstraint {

    /**
     * Operator to be used for check if given value exists in the
     * acceptable list of values
     */
    public static final String IN = "in";

    /**
     * Operator to be used for check if given value does not exist 
     * in the unacceptable list of values
     */
    public static final String NOTIN = "notin";

    /**
     * @see com.quadaza.mowbly.policy.constraint.BaseConstraint#apply(Object)
     */
    @Override
    public void apply(Object value)
        throws ConstraintViolationException {
        // Only strings are accepted through this entry. Other types, including Integer and null,
        // throw UnsupportedOperationException, so int checks must call apply(int) directly.
        if (value instanceof String) {
            apply(String.valueOf(value));
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Determine if the given string matches the constraint criteria.
     * If it properly matches the criteria, it does nothing.
     * Incase of mismatch or error, throws ConstraintViolationException.
     * 
     * @param value
     * @throws ConstraintViolationException
     */
    public void apply(String value)
        throws ConstraintViolationException {
        boolean needlePresentInStack = isNeedleInHaystack((Array)mCloudValue, value);

        if (IN.equals(mOperator)) {
            if (!needlePresentInStack) {
                raiseException(value + " is not present in the list of supported ones");
            }
        } else if (NOTIN.equals(mOperator)) {
            if (needlePresentInStack) {
                raiseException(value + " is present in the unsupported ones");
            }
        }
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
        boolean needlePresentInStack = isNeedleInHaystack((Array)mCloudValue, value);

        if (IN.equals(mOperator)) {
            if (!needlePresentInStack) {
                raiseException(value + " is not present in the list of supported ones");
            }         
        } else if (NOTIN.equals(mOperator)) {
            if (needlePresentInStack) {
                raiseException(value + " is present in the unsupported ones");
            }            
        }
    }

    /**
     * Elements are compared through String.valueOf, so an Integer 5 in the array matches the
     * string "5".
     */
    private static boolean isNeedleInHaystack(Array values, String value) {
        int size = values.size();
        for (int i = 0; i < size; i++) {
            Object needle = values.get(i);
            if (String.valueOf(needle).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every element must be an Integer, and any other element throws ClassCastException here.
     */
    private static boolean isNeedleInHaystack(Array values, int value) {
        int size = values.size();        
        for (int i = 0; i < size; i++) {
            Object needle = values.get(i);
            if (((Integer) needle).intValue() == value) {
                return true;
            }
        }
        return false;
    }

}
