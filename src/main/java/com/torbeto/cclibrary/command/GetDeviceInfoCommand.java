/*
 * Answers calibre's device-info request with the Android SDK level and device name, the app's
 * version code as a string, and the stored device info, wrapped as [0, {...}].
 */
package com.torbeto.cclibrary.command;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.DeviceInfoStore;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;
import com.torbeto.cclibrary.calibre.CalibreCommunicator.CommunicatorListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get some device information.
 */
public class GetDeviceInfoCommand extends CommandHandler {

    /**
     * Provide calibre with some information about the device.
     */
    @Override
    public String handle(CommunicatorListener listener, CalibreCommunicator communicator, JSONObject arguments) {
        final Context context = CCApplication.getAppContext();
        String versionString = "-1"; //$NON-NLS-1$
        try {
            // The integer version code becomes a string. If the package lookup fails, "-1"
            // remains.
            versionString = Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        }
        catch (final PackageManager.NameNotFoundException exception) {
            // keep "-1"
        }
        JSONObject response = new JSONObject();
        try {
            // The SDK level and device name are joined, e.g. SDK 30 on device "generic" gives "30,
            // generic".
            final String androidDevice = Build.VERSION.SDK_INT + ", " + Build.DEVICE; //$NON-NLS-1$
            response.put("device_version", androidDevice); //$NON-NLS-1$
            response.put("version", versionString); //$NON-NLS-1$
            response.put("device_info", DeviceInfoStore.loadDeviceInfo(context)); //$NON-NLS-1$
        }
        catch (final JSONException exception) {
            // If a put fails, the partly filled object is still sent.
            AppUtils.logDebugException("Error setting device information.", exception); //$NON-NLS-1$
        }
        return wrapResponse(response);
    }

}
