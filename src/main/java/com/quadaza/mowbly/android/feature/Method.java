package com.quadaza.mowbly.android.feature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a feature method that page JS may call. Its arguments come in the order of args; with
 * callback the JS callback id follows as a last String. An async method runs off the UI thread
 * and its Response goes back through the callback.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Method {

    Argument[] args() default {};

    boolean async() default false;

    boolean callback() default false;
}
