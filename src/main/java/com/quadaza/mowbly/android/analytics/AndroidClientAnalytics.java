/*
 * Gathers device figures for analytics when constructed: battery percentage, total and available
 * bytes of internal data storage and, when mounted, external storage, plus model, manufacturer, a
 * fixed OS string and a device id. compute stores the measurements in fields inherited from
 * BaseClientAnalytics. toJsonString reads them back through getters into nested JSON under
 * "battery", "storage" and "device-info".
 */
package com.quadaza.mowbly.android.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.quadaza.mowbly.analytics.BaseClientAnalytics;
import com.quadaza.mowbly.android.Mowbly;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidClientAnalytics extends BaseClientAnalytics {

    /**
     * These static values are read once, when the class loads, and are shared by every instance.
     */
    protected static final String sDeviceOs = "android";
    protected static final String sDeviceName = Build.MODEL;
    protected static final String sDeviceManufacturer = Build.MANUFACTURER;
    protected Context mContext;
    protected String mDeviceId;

    public AndroidClientAnalytics(Context context) {
        mContext = context;
        mDeviceId = Mowbly.getAndroidUtils().getDeviceUniqueIdentifier(context);
        compute();
    }

    public void compute() {
        computeBatteryPercentage();
        computeInternalStorage();
        computeExternalStorage();
    }

    private void computeBatteryPercentage() {
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering with a null receiver returns the sticky battery-changed intent without
        // installing a listener, so this reads the last broadcast battery state once.
        Intent batteryStatus = mContext.registerReceiver(null, batteryFilter);
        int level = batteryStatus.getIntExtra("level", -1);
        int scale = batteryStatus.getIntExtra("scale", -1);
        // The float cast avoids integer division; for example, level 45 with scale 100 gives 45.0.
        mBatteryPercentage = (level / (float)scale) * 100;
    }

    /**
     * Returns bytes as {total, available}, each computed as block size times a block count; for
     * example, 4096-byte blocks with 1000 total blocks give 4096000.
     */
    private long[] computeStorage(String path) {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        return new long[]{blockSize* totalBlocks, blockSize*availableBlocks};
    }

    private void computeInternalStorage() {
        String path = Environment.getDataDirectory().getAbsolutePath();
        long[] storage = computeStorage(path);
        mTotalInternalStorage = storage[0];
        mAvailableInternalStorage = storage[1];
    }

    /**
     * When external storage is not mounted, the external fields are left at whatever values they
     * already hold.
     */
    private void computeExternalStorage() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            long[] storage = computeStorage(path);
            mTotalExternalStorage = storage[0];
            mAvailableExternalStorage = storage[1];
        }
    }

    @Override
    public String getDeviceName() {
        return sDeviceName;
    }

    @Override
    public String getDeviceManufacturer() {
        return sDeviceManufacturer;
    }

    @Override
    public String getDeviceOs() {
        return sDeviceOs;
    }

    @Override
    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public String toJsonString() {
        try {
            // The nested puts run in double-brace initializers; any JSONException reaches the
            // catch below and makes the method return null.
            JSONObject clientAnalytics = new JSONObject() {{
                put("battery", getBatteryPercentage());
                put("storage", new JSONObject() {{
                    put("internal", new JSONObject(){{
                        put("total", getTotalInternalStorage());
                        put("available", getAvailableInternalStorage());
                    }});
                    put("external", new JSONObject() {{
                        put("total", getTotalExternalStorage());
                        put("available", getAvailableExternalStorage());
                    }});
                }});
                put("device-info", new JSONObject() {{
                    put("name", getDeviceName());
                    put("manufacturer", getDeviceManufacturer());
                    put("os", getDeviceOs());
                    put("id", getDeviceId());
                }});
            }};
            return clientAnalytics.toString();
        } catch (JSONException ignore) {
        }
        return null;
    }
}
