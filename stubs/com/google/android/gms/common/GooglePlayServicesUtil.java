// Stand-in for Google Play services' GooglePlayServicesUtil (a program on the device): a missing
// Play services is recoverable by installing it, which the dialog tells.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("This app needs Google Play services, which are not installed.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
