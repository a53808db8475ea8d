package com.quadaza.mowbly.feature;

import android.content.Intent;

/**
 * A feature bound under its JS name; it remembers its binder and the page that called it last.
 */
public class BaseFeature implements Feature {

    protected String name;
    protected Binder binder;
    protected String callingPageName;

    public BaseFeature(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Binder getBinder() {
        return binder;
    }

    @Override
    public void setBinder(Binder binder) {
        this.binder = binder;
    }

    @Override
    public String getCallingPageName() {
        return callingPageName;
    }

    @Override
    public void setCallingPageName(String callingPageName) {
        this.callingPageName = callingPageName;
    }

    /**
     * The result of an activity this feature started; the page activity hands every result to
     * every feature.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The answer to a permission request; handed to every feature like activity results.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
