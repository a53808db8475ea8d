package com.quadaza.mowbly.policy.constraint;

/**
 * Abstract base constraint class upon which all other
 * constraints are supposed to be built.
 * 
 * Is responsible to map properties from {@link Constraint}
 * such as name, description, operator, cloud value and obligations.
 * 
 */
public abstract class BaseConstraint implements Constraint {

    /**
     * Name of this constraint
     */
    protected String mName;
    
    /**
     * Description of this constraint
     */
    protected String mDescription;
    
    /**
     * Operator to be used in enforcing this constraint
     */
    protected String mOperator;
    
    /**
     * Object which sholud be passed as a reference while 
     * enforcing the constraint
     */
    protected Object mCloudValue;
    
    /**
     * Obligations associated with this constraint
     */
    protected int[] mObligations;
    
    /**
     * Returns the name of this constraint
     * 
     * @return name of this constraint
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns the description of this constraint
     *  
     * @return description of this constraint
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Returns list of obligations
     * 
     * @return obligations
     */
    public int[] getObligations() {
        // Returns the stored array itself, so changes to it change this constraint.
        return mObligations;
    }

    /**
     * Returns operator to be used used when enforcing this constraint
     * 
     * @return operator for this constraint
     */
    public String getOperator() {
        return mOperator;
    }

    /**
     * Returns Object that is supposed to be passed
     * while enforcing this constraint
     * 
     * @return Object constraint value object
     */
    public Object getCloudValue() {
        return mCloudValue;
    }

    /**
     * @see com.quadaza.mowbly.policy.constraint.Constraint#setName(String)
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @see com.quadaza.mowbly.policy.constraint.Constraint#setDescription(String)
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @see com.quadaza.mowbly.policy.constraint.Constraint#setOperator(String)
     */
    public void setOperator(String operator) {
        mOperator = operator;
    }

    /**
     * @see com.quadaza.mowbly.policy.constraint.Constraint#setCloudValue(Object)
     */
    public void setCloudValue(Object cloudValue) {
        // The expected type depends on the subclass: Integer or Long, String, Boolean, or Array. A
        // mismatch surfaces as ClassCastException when apply runs.
        mCloudValue = cloudValue;
    }

    /**
     * @see com.quadaza.mowbly.policy.constraint.Constraint#setObligations(int[])
     */
    public void setObligations(int[] obligations) {
        mObligations = obligations;
    }

    /**
     * @see com.quadaza.mowbly.policy.constraint.Constraint#apply(Object)
     */
    public abstract void apply(Object value)
        throws ConstraintViolationException;
    
    /**
     * Raises constraint violation exception with constraint 
     * reference which enforcing fails. Reason is the detail 
     * which happened during enforcing which resulted in failure.
     * 
     * @param reason
     * @throws ConstraintViolationException
     */
    protected void raiseException(String reason)
        throws ConstraintViolationException {
        // Always throws. For name max_preferences_size and reason "1025 is greater than 1024", the
        // message reads "Enforcing constraint max_preferences_size failed. Reason - 1025 is
        // greater than 1024".
        String message = "Enforcing constraint " + mName + " failed. Reason - " + reason; 
        throw new ConstraintViolationException(this, message);
    }
    
}
