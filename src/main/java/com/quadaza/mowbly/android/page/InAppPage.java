/*
 * Describes a page opened inside the app: name, URL, parent, callback id, delay and a JSON
 * configuration. The configuration supplies the patterns, navigation, address bar, open-in-browser
 * and clear-cache flags, and may supply the delay. The page is Parcelable, but only the scalar
 * fields, the configuration text and clearCookies are written. On reading, setConfiguration
 * rebuilds the flags from that text.
 */
package com.quadaza.mowbly.android.page;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class InAppPage implements Parcelable {
    protected String name;
    protected String url;
    protected String parent;
    protected String callbackId = null;
    protected int delay;
    protected JsonObject configuration = null;

    /**
     * Empty until a configuration supplies the "patterns" array.
     */
    protected JsonArray patterns = new JsonArray();
    protected boolean navigation = false;
    protected boolean addressBar = false;
    protected boolean openInBrowser = false;
    protected boolean clearCache = false;
  	protected boolean clearCookies = false; 

    public InAppPage() {}
    
    public InAppPage(String name, String url) {
        setName(name);
        setUrl(url);
    }

    /**
     * Fields are read in the order writeToParcel writes them. The flags are rebuilt from the
     * configuration, except clearCookies, which is not in it and is written on its own.
     */
    protected InAppPage(Parcel parcel) {
        setName(parcel.readString());
        setUrl(parcel.readString());
        setParent(parcel.readString());
        setCallbackId(parcel.readString());
        setDelay(parcel.readInt());
        // This runs after setDelay, so a "delay" key in the configuration overrides the delay read
        // just before. The string must parse to a JSON object, or getAsJsonObject throws.
        setConfiguration(new JsonParser().parse(parcel.readString()).getAsJsonObject());
        setClearCookies(parcel.readInt() == 1);
    }

    public static final Parcelable.Creator<InAppPage> CREATOR
            = new Parcelable.Creator<InAppPage>() {

        public InAppPage createFromParcel(Parcel parcel) {
            return new InAppPage(parcel);
        }

        public InAppPage[] newArray(int size) {
            return new InAppPage[size];
        }
    };

    public String getName() {
        return this.name;
    }

    public InAppPage setName(String name) {
        this.name = name;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public InAppPage setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getParent() {
        return parent;
    }

    public InAppPage setParent(String parent) {
        this.parent = parent;
        return this;
    }

    public JsonArray getPatterns() {
        return patterns;
    }

    public InAppPage setPatterns(JsonArray patterns) {
        this.patterns = patterns;
        return this;
    }

    public boolean isNavigation() {
        return navigation;
    }

    public InAppPage setNavigation(boolean navigation) {
        this.navigation = navigation;
        return this;
    }

    public int getDelay() {
        return delay;
    }
    public InAppPage setDelay(int delay) {
        this.delay = delay;
        return this;
    }

    public boolean isAddressBar() {
        return addressBar;
    }

    public InAppPage setAddressBar(boolean addressBar) {
        this.addressBar = addressBar;
        return this;
    }

    public boolean isOpenInBrowser() {
        return openInBrowser;
    }

    public InAppPage setOpenInBrowser(boolean openInBrowser) {
        this.openInBrowser = openInBrowser;
        return this;
    }

    public boolean isClearCache() {
        return clearCache;
    }

    public void setClearCache(boolean clearCache) {
        this.clearCache = clearCache;
    }

    public JsonObject getConfiguration() {
        return configuration;
    }

    public boolean isClearCookies() {
        return clearCookies;
    }

    public void setClearCookies(boolean clearCookies) {
        this.clearCookies = clearCookies;
    }

    /**
     * A null configuration leaves every field unchanged. Otherwise patterns, navigation,
     * addressBar, openInBrowser and clearCache must all be present, because a missing key makes
     * get return null and the getAs call throws. "delay" is optional. For
     * {"patterns":[],"navigation":true,"addressBar":false,"openInBrowser":false,"clearCache":true},
     * delay keeps its earlier value.
     */
    public InAppPage setConfiguration(JsonObject configuration) {
        if(configuration != null) {

            this.configuration = configuration;

            // Replaces the patterns array with the configuration's own array rather than a copy.
            this.patterns = configuration.get("patterns").getAsJsonArray();
            this.navigation = configuration.get("navigation").getAsBoolean();
            this.addressBar = configuration.get("addressBar").getAsBoolean();
            this.openInBrowser = configuration.get("openInBrowser").getAsBoolean();
            this.clearCache = configuration.get("clearCache").getAsBoolean();
            if(configuration.has("delay")) {
                this.delay = configuration.get("delay").getAsInt();
            }
        }

        return this;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public InAppPage setCallbackId(String callbackId) {
        this.callbackId = callbackId;
        return this;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(url);
        out.writeString(parent);
        out.writeString(callbackId);
        // Delay is written separately because the configuration may omit it.
        out.writeInt(delay);
        // Requires a configuration to be set. A null configuration throws NullPointerException
        // here.
        out.writeString(configuration.toString());
        // Stored as an int, 1 or 0, because the Parcel constructor reads it back by comparing with
        // 1.
        out.writeInt(clearCookies ? 1 : 0);
    }
}
