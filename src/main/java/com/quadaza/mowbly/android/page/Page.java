/*
 * Carries one page's name, url, data, result, configuration and opener between Android components
 * as a Parcelable. The parent link is written as a nested Parcelable, so parcelling a page carries
 * its whole chain of openers, each rebuilt by the parcel constructor. Setters return the page for
 * chaining.
 */
package com.quadaza.mowbly.android.page;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A page of the app: its name, its url inside the installed files, the data it is opened with,
 * its configuration and the page that opened it.
 */
public class Page implements Parcelable {

    protected String name;
    protected String url;
    protected String data;
    protected String result;
    protected String configuration;
    protected Page parentPage;

    public Page() {
    }

    /**
     * Reads must follow the order of writeToParcel exactly; a new field has to be added at the
     * same place in both.
     */
    protected Page(Parcel parcel) {
        name = parcel.readString();
        url = parcel.readString();
        data = parcel.readString();
        result = parcel.readString();
        configuration = parcel.readString();
        // The class loader lets Android find the Page class when rebuilding the nested parent; a
        // null parent is read back as null.
        parentPage = parcel.readParcelable(getClass().getClassLoader());
    }

    /**
     * Always builds a plain Page from the parcel.
     */
    public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {

        public Page createFromParcel(Parcel parcel) {
            return new Page(parcel);
        }

        public Page[] newArray(int size) {
            return new Page[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(url);
        out.writeString(data);
        out.writeString(result);
        out.writeString(configuration);
        // Passes flags on so the parent is written with the same options as this page.
        out.writeParcelable(parentPage, flags);
    }

    /**
     * No file descriptors are held, so the answer is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public Page setName(String name) {
        this.name = name;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public Page setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getData() {
        return data;
    }

    public Page setData(String data) {
        this.data = data;
        return this;
    }

    public String getResult() {
        return result;
    }

    public Page setResult(String result) {
        this.result = result;
        return this;
    }

    public String getConfiguration() {
        return configuration;
    }

    public Page setConfiguration(String configuration) {
        this.configuration = configuration;
        return this;
    }

    public Page getParentPage() {
        return parentPage;
    }

    public Page setParentPage(Page parentPage) {
        this.parentPage = parentPage;
        return this;
    }

    /**
     * The name of the page that opened this one, or null.
     */
    public String getParent() {
        // For a page with no opener this gives null rather than throwing.
        return parentPage != null ? parentPage.getName() : null;
    }
}
