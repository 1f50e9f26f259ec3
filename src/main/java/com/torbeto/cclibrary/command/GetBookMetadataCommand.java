package com.torbeto.cclibrary.command;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;
import com.torbeto.cclibrary.calibre.CalibreCommunicator.CommunicatorListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calibre has asked for the metadata of one book, by index. Here we send it, with the file size.
 */
public class GetBookMetadataCommand extends CommandHandler {

    /**
     * Get meta data for the book at the given index to return to calibre.
     */
    @Override
    public String handle(CommunicatorListener listener, CalibreCommunicator communicator, JSONObject arguments) {
        JSONObject response = new JSONObject();
        try {
            final int index = arguments.getInt("index"); //$NON-NLS-1$
            final BookDatabase db = BookDatabase.peekInstance();
            response = db.getBookMetadataAt(index);
            final String lpath = response.getString("lpath");
            response.put("size", FileManager.getFileSize(CCApplication.getAppContext(), lpath)); //$NON-NLS-1$
        }
        catch (final JSONException exception) {
            AppUtils.logDebugException("Error getting book metadata from db.", exception); //$NON-NLS-1$
        }
        return wrapResponse(response);
    }
}
