/*
 * Pairs a constraint name with a Constraint implementation class and creates named instances of
 * it; the constructor rejects null arguments and classes that do not implement Constraint.
 */
package com.quadaza.mowbly.policy.constraint;

/**
 * Maps a constraint name to the {@link Constraint} class
 * used to create it.
 */
@SuppressWarnings("unchecked")
public final class ConstraintDefinition {

	private final String mName;
	private final Class mKlass;

	public ConstraintDefinition(
			String name, Class klass) {
		if (name == null) {
			throw new NullPointerException("name cannot be null");
		}
		if (klass == null) {
			throw new NullPointerException("klass cannot be null");
		}
		if (!Constraint.class.isAssignableFrom(klass)) {
			throw new IllegalArgumentException("klass " +
					"has to implement Constraint interface");
		}
		mName = name;
		mKlass = klass;
	}

	public String getName() {
		return mName;
	}

	public Constraint create()
	throws InstantiationException, IllegalAccessException {
		// Class.newInstance needs an accessible no-argument constructor; the name is set so the
		// new constraint carries the key that Constraints uses for lookup.
		Constraint constraint = (Constraint) mKlass.newInstance();
		constraint.setName(mName);
		
		return constraint;
	}

	@Override
	public String toString() {
		return "Definition [" + mName + ", " + mKlass.getName() + "]";
	}
	
    /**
     * Equality compares names only, so two definitions with the same name but different classes
     * count as equal.
     */
    @Override
	public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if ((object == null) || !(object instanceof ConstraintDefinition)) {
            return false;
        }
		ConstraintDefinition other =
			(ConstraintDefinition) object;
		return getName().equals(other.getName());
	}

}
