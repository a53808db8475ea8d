/*
 * Named lifecycle component that keeps its Binder and the name of the calling page.
 */
package com.quadaza.mowbly.feature;

public interface Feature extends LifeCycle {

    String getName();

    void setName(final String name);

    Binder getBinder();

    void setBinder(final Binder binder);

    String getCallingPageName();

    void setCallingPageName(final String callingPageName);
}
