/*
 * Holds ConstraintDefinition entries in insertion order in a Vector and finds them by name with a
 * linear scan. Because definitions are equal by name, adding one whose name is already present
 * replaces the old entry.
 */
package com.quadaza.mowbly.policy.constraint;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Collection of {@link ConstraintDefinition}s, looked up by
 * constraint name.
 */
@SuppressWarnings("rawtypes")
public class ConstraintDefinitions {

	private final Vector<ConstraintDefinition> mElements;

	/**
	 * Default constructor
	 */
	public ConstraintDefinitions() {
		this(new Vector<ConstraintDefinition>());
	}

	public ConstraintDefinitions(Vector<ConstraintDefinition> elements) {
		mElements = elements;
	}

	public boolean isEmpty() {
		return mElements.isEmpty();
	}

	public void clear() {
		mElements.removeAllElements();
	}

	/**
	 * Returns the first definition with this name, or null if none matches.
	 */
	public ConstraintDefinition get(String name) {
		Enumeration<ConstraintDefinition> elements = mElements.elements();
		while (elements.hasMoreElements()) {
			ConstraintDefinition element = elements.nextElement();
			if (element.getName().equals(name)) {
				return element;
			}
		}
		return null;
	}

	public void add(ConstraintDefinition element) {
		// Removing first keeps names unique; the replacement is appended at the end, not put back
		// at the old position.
		if (contains(element)) {
			remove(element);
		}
		mElements.addElement(element);
	}

	public void add(String name, Class klass) {
		add(new ConstraintDefinition(name, klass));
	}

	public void remove(ConstraintDefinition element) {
		mElements.removeElement(element);
	}

	public boolean	 contains(ConstraintDefinition element) {
		return mElements.contains(element);
	}

	/**
	 * Returns the backing vector itself, so changes made through it alter this collection; toArray
	 * gives a separate array.
	 */
	public Vector<ConstraintDefinition> values() {
		return mElements;
	}

	public ConstraintDefinition[] toArray() {
		Vector<ConstraintDefinition> values = values();
		ConstraintDefinition[] array = new ConstraintDefinition[values.size()];
		values.copyInto(array);
		return array;
	}

}
