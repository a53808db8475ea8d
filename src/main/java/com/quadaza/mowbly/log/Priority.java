package com.quadaza.mowbly.log;

/**
 * A named, ordered log priority; Level holds the ones in use.
 */
public class Priority {

	protected final int priority;
	protected final String priorityName;

	protected Priority(int priority, String priorityName) {
		this.priority = priority;
		this.priorityName = priorityName;
	}

	public int toInt() {
		return priority;
	}

	public boolean isGreaterOrEqual(Priority other) {
		return priority >= other.priority;
	}

	@Override
	public String toString() {
		return priorityName;
	}
}
