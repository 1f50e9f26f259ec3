/*
 * Renames the device: the stored device info is loaded, its device_name replaced and saved back,
 * and the same name is written to the app settings.
 */
package com.torbeto.cclibrary.command;

import android.content.Context;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.DeviceInfoStore;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;
import com.torbeto.cclibrary.calibre.CalibreCommunicator.CommunicatorListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SetCalibreDeviceName extends CommandHandler {
    @Override
    public String handle(CommunicatorListener listener, CalibreCommunicator server, JSONObject arguments) {
        Context context = CCApplication.getAppContext();
        JSONObject jo = DeviceInfoStore.loadDeviceInfo(context);
        try {
            // Falls back to "SmartDevice" when calibre sends no name.
            String newName = arguments.optString("name", "SmartDevice");
            jo.put("device_name", newName);
            AppSettings.setDeviceName(context, newName);
        } catch (JSONException e) {
            AppUtils.logDebugException("SetCalibreDeviceName JSON error", e);
        }
        // Saved even when the put failed, so the stored info is rewritten unchanged in that case.
        DeviceInfoStore.saveDeviceInfo(context, jo);
        return wrapResponse(null);
    }
}
