package com.torbeto.cclibrary.LocalData;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbeto.cclibrary.AppUtils;

import org.json.JSONObject;

/**
 * Keeps the device information that calibre sends (and reads back on connect) as a JSON string
 * in its own preferences file.
 */
public class DeviceInfoStore {

    private static final String PREFS_NAME = "device_info";
    private static final String DEVICE_INFO_KEY = "device info";

    /**
     * Get the saved device information.
     *
     * @param context the context
     * @return the saved object, or an empty one if nothing (or nothing readable) is saved
     */
    public static JSONObject loadDeviceInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String s = prefs.getString(DEVICE_INFO_KEY, null);
        if (s != null) {
            try {
                return new JSONObject(s);
            } catch (Throwable tx) {
                AppUtils.logDebugException("loadDeviceInfo", tx);
            }
        }
        return new JSONObject();
    }

    /**
     * Save the device information.
     *
     * @param context the context
     * @param deviceInfo the object to save
     */
    public static void saveDeviceInfo(Context context, JSONObject deviceInfo) {
        SharedPreferences.Editor edit = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        edit.putString(DEVICE_INFO_KEY, deviceInfo.toString());
        edit.apply();
    }
}
