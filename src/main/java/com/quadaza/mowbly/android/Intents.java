/*
 * Resolves string resources for intents: one pair of methods parses a resource as a base-10
 * request code, the other returns the raw string. The Activity overloads delegate through the
 * application context.
 */
package com.quadaza.mowbly.android;

import android.app.Activity;
import android.content.Context;

public class Intents {
    public static int getRequestCode(Activity activity, int resId) {
        return getRequestCode(activity.getApplicationContext(), resId);
    }

    public static int getRequestCode(Context context, int resId) {
        String resStr = context.getResources().getString(resId);
        // Throws NumberFormatException if the resource text is not a plain decimal integer.
        return Integer.parseInt(resStr, 10);
    }

    public static String getIntentString(Activity activity, int resId) {
        return getIntentString(activity.getApplicationContext(), resId);
    }

    public static String getIntentString(Context context, int resId) {
        return context.getResources().getString(resId);
    }
}
