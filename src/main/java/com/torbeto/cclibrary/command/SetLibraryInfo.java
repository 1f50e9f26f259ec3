/*
 * Stores calibre's library information in one app-settings map, keyed by the library UUID.
 */
package com.torbeto.cclibrary.command;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;
import com.torbeto.cclibrary.calibre.CalibreCommunicator.CommunicatorListener;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class SetLibraryInfo extends CommandHandler {
    @Override
    public String handle(CommunicatorListener listener, CalibreCommunicator server, JSONObject arguments) {
        String libraryUuid = arguments.optString("libraryUuid", null);
        String libraryName = arguments.optString("libraryName", null);
        String fmJsonString = arguments.optString("fieldMetadata", null);
        String otherInfo = arguments.optString("otherInfo", null);
        // All three required values must be present, or nothing is stored; otherInfo may be null.
        if (libraryUuid == null || libraryName == null || fmJsonString == null) {
            AppUtils.logFormatted("Invalid library information: uuid:%b name:%b fm:%b",
                    libraryUuid == null, libraryName == null, fmJsonString == null);
        } else {
            LinkedHashMap<String, String> allInfo = AppSettings.getLibraryInformation(CCApplication.getAppContext());
            // For UUID "abc" the keys are "abc" for field metadata, "*abc" for the name and
            // "**abc" for other info, replacing any earlier entries for that library.
            allInfo.put(libraryUuid, fmJsonString);
            allInfo.put("*" + libraryUuid, libraryName);
            allInfo.put("**" + libraryUuid, otherInfo);
            AppSettings.setLibraryInformation(CCApplication.getAppContext(), allInfo);
        }
        return wrapResponse(null);
    }
}
