package com.quadaza.mowbly.feature;

/**
 * Marks the parts that live as long as the page activity: binders and their features.
 */
public interface LifeCycle {
}
