package com.quadaza.mowbly.policy.constraint;

/**
 * All the constraints has to implement this interface.
 * <p/>
 * A Constraint enforces the value specified by {@link Constraint#getCloudValue()}
 * along with {@link #getOperator()} on the value passed to {@link Constraint#apply(Object)}.
 * <p/>
 * {@link BaseConstraint} provides base functionality and is extended by the
 * basic constraints {@link ConditionalConstraint}, {@link StringConstraint},
 * {@link BooleanConstraint} and {@link ArrayConstraint}.
 */
public interface Constraint {
    
    /**
     * Return the name of this constraint.
     * 
     * @return String name
     */
    public String getName();
    
    /**
     * Return the description of this constraint.
     * 
     * @return String description
     */
    public String getDescription();
    
    /**
     * Return list of obligations associated with this constraint.
     * 
     * @return int array of obligations
     */
    public int[] getObligations();
    
    /**
     * Returns operator to be used when enforcing a constraint.
     * <p/>
     * For example, a constraint with
     * {@code getOperator()} == "max" and {@code getCloudValue()} == 10
     * requires the value not to exceed 10.
     * <p/>
     * Operators might differ in between subclasses.
     * 
     * @return operator
     * @see BaseConstraint#getCloudValue()
     */
    public String getOperator();
    
    /**
     * Returns Object that is supposed to be passed
     * while enforcing this constraint
     * 
     * @return constraint value object
     * @see BaseConstraint#getOperator()
     */
    public Object getCloudValue();
    
    /**
     * @see #getName()
     */
    public void setName(String name);
    
    /**
     * @see #getDescription()
     */
    public void setDescription(String description);
    
    /**
     * @see #getOperator()
     */
    public void setOperator(String operator);
    
    /**
     * @see #getCloudValue()
     */
    public void setCloudValue(Object cloudValue);
    
    /**
     * @see #getObligations()
     */
    public void setObligations(int[] obligations);
    
    /**
     * Enforces the constraint value on 
     * the given value.
     * 
     * @param value the value to be checked
     * @throws ConstraintViolationException if the value breaches the constraint
     */
    public void apply(Object value)
        throws ConstraintViolationException;
    
}
