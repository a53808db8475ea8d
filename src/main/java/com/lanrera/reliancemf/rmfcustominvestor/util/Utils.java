package com.lanrera.reliancemf.rmfcustominvestor.util;

import android.os.Build;

public class Utils {

    /**
     * The device's name as its maker and model, e.g. "Acme Phone 3"; the model alone when it
     * already starts with the maker's name.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }
}
