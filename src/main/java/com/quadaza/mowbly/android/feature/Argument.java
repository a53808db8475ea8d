package com.quadaza.mowbly.android.feature;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One positional argument of a feature method: its name for the page and the Java type the
 * JSON value is turned into.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Argument {

    String name();

    Class<?> type();
}
