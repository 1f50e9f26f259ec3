/*
 * Deletes books from the local database and from storage when calibre asks. A batch arrives as an
 * "lpaths" array: the handler sends an empty acknowledgement first, then one message per path with
 * the deleted book's uuid, and returns null because everything has already been sent. A single
 * deletion arrives as "lpath", and its uuid is returned as the wrapped reply. Any failure is
 * reported to calibre as the uuid "error".
 */
package com.torbeto.cclibrary.command;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;
import com.torbeto.cclibrary.calibre.CalibreCommunicator.CommunicatorListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delete one or more books from local storage.
 */
public class DeleteBooksCommand extends CommandHandler {

    @Override
    public String handle(CommunicatorListener listener, CalibreCommunicator communicator, JSONObject arguments) {
        JSONObject response = new JSONObject();
        try {
            // Both branches share this one database instance. An exception here, or from reading
            // the lpaths array, falls to the outer catch and produces a uuid "error" reply.
            final BookDatabase db = BookDatabase.peekInstance();
            if (arguments.has("lpaths")) { //$NON-NLS-1$
                // In batch mode, the empty [0, {}] acknowledgement goes out before any deletion,
                // so each later message answers exactly one lpath.
                communicator.sendMessage(wrapResponse(null));
                final JSONArray lpaths = arguments.getJSONArray("lpaths"); //$NON-NLS-1$
                communicator.getListener().onCancel();
                for (int index = 0; index < lpaths.length(); index++) {
                    final String lpath = lpaths.getString(index);
                    // Progress is reported as the total and the zero-based index. For example, the
                    // third of five paths reports (5, 2).
                    communicator.getListener().onDeviceInfo(
                            lpaths.length(),
                            index,
                            "", //$NON-NLS-1$
                            "Deleting books ..."); //$NON-NLS-1$

                    String uuid;
                    try {
                        // Unlike the single-book branch, the uuid returned here is passed on as it
                        // is and is not replaced by "error" when it is empty.
                        uuid = db.deleteBook(lpath, false);

                        // The file is removed only after the database delete returns. If either
                        // step throws, this path gets uuid "error" and the loop moves on to the
                        // next lpath.
                        FileManager.deleteBook(CCApplication.getAppContext(), lpath);
                    }
                    catch (final Exception exception) {
                        AppUtils.logDebugException("Exception in DeleteBook", exception); //$NON-NLS-1$
                        uuid = "error"; //$NON-NLS-1$
                    }

                    response = new JSONObject();
                    response.put("uuid", uuid); //$NON-NLS-1$
                    // Each reply is sent straight away, so calibre receives them in the same order
                    // as the lpaths array.
                    communicator.sendMessage(wrapResponse(response));
                }
                communicator.getListener().onStatusChanged(false);
                db.notifyDbChange();
                // Every reply has already been sent, so null makes handle return nothing further.
                response = null; // no data to send back
            }
            else {
                response = new JSONObject();
                // A missing "lpath" falls back to the string "error", and that string is still
                // passed to both delete calls.
                final String lpath = arguments.optString("lpath", "error"); //$NON-NLS-1$ //$NON-NLS-2$
                String uuid = db.deleteBook(lpath, true);
                // A null or empty uuid from the database is reported to calibre as "error".
                if (uuid == null || uuid.length() == 0) {
                    uuid = "error"; //$NON-NLS-1$
                }

                FileManager.deleteBook(CCApplication.getAppContext(), lpath);

                try {
                    response.put("uuid", uuid); //$NON-NLS-1$
                }
                catch (final JSONException exception) {
                    AppUtils.logDebugException("Error putting in argument.", exception); //$NON-NLS-1$
                }
            }
        }
        catch (Exception exception) {
            AppUtils.logDebugException("Exception in DeleteBook", exception); //$NON-NLS-1$
            // This catch covers both branches. In batch mode it can run after some per-book
            // messages have already gone out.
            response = new JSONObject();
            try {
                response.put("uuid", "error"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            catch (final JSONException jsonException) {
                AppUtils.logDebugException("Error putting in argument.", jsonException); //$NON-NLS-1$
            }
        }
        if (response != null) {
            return wrapResponse(response);
        }
        return null;
    }

}
