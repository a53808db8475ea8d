/*
 * Reads and writes values in one private SharedPreferences file: the logged-in user name and a
 * boolean fresh-registration flag. MyFirebaseInstanceIDService reads the user name before
 * registering a token. Writes use apply, so memory updates at once while the disk write is queued.
 */
package com.lanrera.reliancemf.rmfcustominvestor.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtil {
    private static final String PREF_NAME = "PREF_NAME_SIMPLY_SAVE";


    private static final String PREF_USER_DETAILS = "PREF_USER_DETAILS";
    private static final String PREF_NEW_USER_ADOBE = "PREF_NEW_USER_ADOBE";

    public static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }


    public static void storeLoggedinUserName(Context context, String name) {
        getPref(context).edit().putString(PREF_USER_DETAILS, name).apply();
    }

    public static String getLoggedinUserName(Context context) {

        // Null when no name was stored or after clearAllPref, in which case the instance-ID
        // service skips registration.
        return getPref(context).getString(PREF_USER_DETAILS, null);
    }

    public static void clearAllPref(Context context) {
        // Removes every key in the file, so the fresh-registration flag then reads as its default
        // false.
        getPref(context).edit().clear().apply();
    }

    public static void setAdobeFlagForFreshRegistration(Context context,boolean freshRegistration) {
        getPref(context).edit().putBoolean(PREF_NEW_USER_ADOBE, freshRegistration).apply();
    }

    public static boolean getAdobeFlagForFreshRegistration(Context context) {
        return getPref(context).getBoolean(PREF_NEW_USER_ADOBE,false);
    }

}
