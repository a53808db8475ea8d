/*
 * Named lifecycle component that binds Feature objects, returns one by name, and takes
 * string-encoded method calls for an instance, page and method, returning a string.
 */
package com.quadaza.mowbly.feature;

public interface Binder extends LifeCycle {

    String getName();

    void setName(final String name);

    void bind(final Feature feature);

    Feature get(final String name);

    String invoke(final String instance,
                  final String pageName,
                  final String method,
                  final String params);

    String invoke(final String instance,
                  final String pageName,
                  final String method,
                  final String params,
                  final String callbackParams);
}
