/*
 * Saves the book metadata carried in a command's "data" object to the local book database, then
 * replies with an empty wrapped response.
 */
package com.torbeto.cclibrary.command;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;
import com.torbeto.cclibrary.calibre.CalibreCommunicator.CommunicatorListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SendBookMetadata extends CommandHandler {
    @Override
    public String handle(CommunicatorListener listener, CalibreCommunicator server, JSONObject arguments) {
        try {
            JSONObject bookData = arguments.getJSONObject("data");
            // A missing "supportsSync" flag reads as false, so sync is enabled only by a true flag
            // or the one-way read sync setting.
            boolean supportsSync = arguments.optBoolean("supportsSync") || AppSettings.isOneWayReadSync(CCApplication.getAppContext());
            BookDatabase.peekInstance().saveBook(bookData, supportsSync, false);
        } catch (JSONException e) {
            AppUtils.logDebugException("Error sending book.", e);
        }
        // Sent even when parsing failed, so the sender always gets a reply.
        return wrapResponse(null);
    }
}
