package com.quadaza.mowbly.policy.constraint;

import java.util.Vector;

/**
 * A thin wrapper over a Vector. ArrayConstraint expects its cloud value to be one of these.
 */
public class Array {

    /**
     * Collection used for the elements
     */
    protected Vector<Object> mElements;

    /**
     * Default no args constructor
     */
    public Array() {
        this(new Vector<Object>());
    }

    /**
     * Constructor which accepts collection for Object elements
     * 
     * @param elements the collection of Object elements
     */
    public Array(Vector<Object> elements) {
        // The vector is kept, not copied, so later changes through either reference are shared.
        mElements = elements;
    }

    /**
     * Adds given Object to the underlying collection
     * 
     * @param o Object to be added
     */
    public void add(Object o) {
        mElements.addElement(o);
    }

    /**
     * Returns the Object at the given index. Throws
     * ArrayIndexOutOfBounds exception if index is invalid.
     * 
     * @param index
     * @return Object at the given index
     * @exception ArrayIndexOutOfBoundsException
     */
    public Object get(int index)
    	throws ArrayIndexOutOfBoundsException {
    	return mElements.elementAt(index);
    }

    /**
     * Returns number of elements in this array
     * 
     * @return number of elements
     */
    public int size() {
        return mElements.size();
    }
}
