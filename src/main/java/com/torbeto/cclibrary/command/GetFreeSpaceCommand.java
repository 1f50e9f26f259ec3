/*
 * Reports the free bytes on primary external storage to calibre, then notifies the book database
 * of a change before returning the wrapped reply.
 */
package com.torbeto.cclibrary.command;

import android.os.Environment;
import android.os.StatFs;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;
import com.torbeto.cclibrary.calibre.CalibreCommunicator.CommunicatorListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report available space on external storage to calibre.
 */
public class GetFreeSpaceCommand extends CommandHandler {

    /**
     * Report free space, then notify the database of a change.
     */
    @Override
    public String handle(CommunicatorListener listener, CalibreCommunicator communicator, JSONObject arguments) {
        //noinspection deprecation
        final StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The cast to long happens before multiplying so the product is not computed in int. For
        // example, 1,000,000 blocks × 4096 bytes = 4,096,000,000, which exceeds the int range.
        final long freeSpace = (long)stats.getAvailableBlocks() * stats.getBlockSize();

        final JSONObject response = new JSONObject();
        try {
            response.put("free_space_on_device", freeSpace); //$NON-NLS-1$
        }
        catch (final JSONException exception) {
            AppUtils.logDebugException("Error putting in info.", exception); //$NON-NLS-1$
        }
        final BookDatabase db = BookDatabase.peekInstance();
        // The notification runs whether or not the put above succeeded.
        db.notifyDbChange();

        return wrapResponse(response);
    }

}
