/*
 * Stores calibre's device information as received and copies its device_name into the app
 * settings. A missing or unreadable device_name is ignored silently, while the full arguments
 * object is still saved and an empty wrapped reply returned.
 */
package com.torbeto.cclibrary.command;

import android.content.Context;

import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.DeviceInfoStore;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;
import com.torbeto.cclibrary.calibre.CalibreCommunicator.CommunicatorListener;

import org.json.JSONObject;

public class SetCalibreDeviceInfo extends CommandHandler {
    @Override
    public String handle(CommunicatorListener listener, CalibreCommunicator server, JSONObject arguments) {
        Context context = CCApplication.getAppContext();
        DeviceInfoStore.saveDeviceInfo(context, arguments);
        try {
            String deviceName = arguments.getString("device_name");
            AppSettings.setDeviceName(CCApplication.getAppContext(), deviceName);
        } catch (Throwable e) {
        }
        return wrapResponse(null);
    }
}
