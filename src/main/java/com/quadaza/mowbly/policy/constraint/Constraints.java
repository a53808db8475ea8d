/*
 * Keeps the constraints a policy enforces, keyed by each constraint's name. Each Constraint is
 * wrapped in a private ConstraintElement that records the name at wrap time and equals any element
 * with the same name, so the Vector's contains and removeElement work by name. add therefore
 * replaces a constraint of the same name, and get scans in order for a matching name.
 */
package com.quadaza.mowbly.policy.constraint;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Collection of {@link Constraint} elements that a policy must enforce,
 * looked up by constraint name.
 */
public class Constraints {

	private Vector<ConstraintElement> elements =
		new Vector<ConstraintElement>();

	public Constraints(Vector<Constraint> elements) {
		// This assigns the parameter, not the field: null becomes an empty vector so the loop adds
		// nothing, and each element goes through add so duplicate names collapse to the last one.
		elements = elements != null ? elements :
			new Vector<Constraint>();
		Enumeration<Constraint> elementsEnumeration = elements.elements();
		while (elementsEnumeration.hasMoreElements()) {
			Constraint element =
				elementsEnumeration.nextElement();
			add(element);
		}
	}

	/**
	 * Default constructor
	 */
	public Constraints() {
		this(null);
	}

	/**
	 * @see ConstraintDefinitions#isEmpty()
	 */
	public boolean isEmpty() {
		return elements.isEmpty();
	}

	/**
	 * @see ConstraintDefinitions#clear()
	 */
	public void clear() {
		elements.removeAllElements();
	}

	/**
	 * @see ConstraintDefinitions#get(String)
	 */
	public Constraint get(String name) {
		Enumeration<ConstraintElement> enumeration = elements.elements();
		while (enumeration.hasMoreElements()) {
			ConstraintElement element = enumeration.nextElement();
			if (element.mName.equals(name)) {
				return element.mConstraint;
			}
		}
		return null;
	}

	/**
	 * @see ConstraintDefinitions#add(ConstraintDefinition)
	 */
	public void  add(Constraint element) {
		if (contains(element)) {
			remove(element);
		}
		elements.addElement(new ConstraintElement(element));
	}

	/**
	 * @see ConstraintDefinitions#remove(ConstraintDefinition)
	 */
	public void remove(Constraint element) {
		// Removes the stored element whose name matches the given constraint's name, even when it
		// holds a different Constraint object.
		elements.removeElement(new ConstraintElement(element));
	}

	/**
	 * @see ConstraintDefinitions#contains(ConstraintDefinition)
	 */
	public boolean contains(Constraint element) {
		return elements.contains(new ConstraintElement(element));
	}

	/**
	 * Returns the constraints held in this collection.
	 * 
	 * @return vector of constraints
	 */
	public Vector<Constraint> values() {
		// Builds a new vector on each call, so altering it does not change this collection.
		Vector<Constraint> values = new Vector<Constraint>();
		Enumeration<ConstraintElement> elements = this.elements.elements();
		while (elements.hasMoreElements()) {
			values.addElement(elements.nextElement().mConstraint);
		}
		return values;
	}

	public Constraint[] toArray() {
		Vector<Constraint> values = values();
		Constraint[] array = new Constraint[values.size()];
		values.copyInto(array);
		return array;
	}

	private static class ConstraintElement {
	
		String mName;
		Constraint mConstraint;
	
		ConstraintElement(Constraint constraint) {
			// The name is captured once here; renaming the constraint later does not change the
			// key this element matches on.
			mName = constraint.getName();
			mConstraint = constraint;
		}
	
		@Override
		public boolean equals(Object object) {
			if (object == this) {
				return true;
			}
			if ((object == null) || !(object instanceof ConstraintElement)) {
				return false;
			}
			ConstraintElement other = (ConstraintElement) object;
			return mName == null ? other.mName == null : mName.equals(other.mName);
		}
	}

}
