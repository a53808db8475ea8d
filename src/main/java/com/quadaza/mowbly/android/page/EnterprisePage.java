/*
 * A Page that also carries a space, a parent space, a pack name and a pack id. The no-argument
 * constructor takes the space from the preference service, and setUrl derives the pack name from
 * the URL. Parent space and pack id travel through a Parcel after Page's own fields, with the pack
 * id sent as a string. Space and pack name are not written, so a page rebuilt from a Parcel keeps
 * the empty space default until its URL is set.
 */
package com.quadaza.mowbly.android.page;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;

public class EnterprisePage extends Page {

    protected String parentSpace = "";
    protected String packName;

    protected String space = "";
    /**
     * Starts as the anonymous id until setPackId or the Parcel sets a real one.
     */
    protected long packId = EnterpriseMowbly.AnonymousId;


    public EnterprisePage() {
        this.space = ((EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService()).getClientSpace();
    }

    public static final Parcelable.Creator<EnterprisePage> CREATOR
            = new Parcelable.Creator<EnterprisePage>() {

        public EnterprisePage createFromParcel(Parcel parcel) {
            return new EnterprisePage(parcel);
        }

        public EnterprisePage[] newArray(int size) {
            return new EnterprisePage[size];
        }
    };

    protected EnterprisePage(Parcel parcel) {
        super(parcel);

        setParentSpace(parcel.readString());
        // writeToParcel stores the id as text, so it is parsed back here. Text that is not a
        // number throws NumberFormatException.
        setPackId(Long.valueOf(parcel.readString()));
    }

    public Page setUrl(String url) {
        // Takes the second slash-separated segment: "/shop/home.html" splits to "", "shop",
        // "home.html", giving "shop". A URL with no slash throws ArrayIndexOutOfBoundsException.
        setPackName(url.split("/")[1]);
        return super.setUrl(url);
    }


    public String getParentSpace() {
        return parentSpace;
    }

    private EnterprisePage setParentSpace(String parentSpace) {
        this.parentSpace = parentSpace;
        return this;
    }

    public String getPackName() {
        return packName;
    }

    public Page setPackName(String packName) {
        this.packName = packName;
        return this;
    }

    public String getSpace() {
        return space;
    }

    public Page setPackId(long packId) {
        this.packId = packId;
        return this;
    }

    public long getPackId() {
        return packId;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Page's fields must come first, matching the order in which the Parcel constructor reads
        // them.
        super.writeToParcel(out, flags);
        out.writeString(parentSpace);
        out.writeString(String.valueOf(packId));
    }
}
