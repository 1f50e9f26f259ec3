/*
 * Streams one local book file to calibre. It reads the path and a position, reports progress to
 * the communicator's listener, and sends a header carrying willStream, willStreamBinary and
 * fileLength. It then writes the raw bytes in 4096-byte chunks and finally calls onStart2. The
 * method returns null after streaming, since the header is the reply; only bad JSON arguments
 * produce emptyResponse.
 */
package com.torbeto.cclibrary.command;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;
import com.torbeto.cclibrary.calibre.CalibreCommunicator.CommunicatorListener;

import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send a whole book file over to calibre.
 */
public class GetBookFileSegmentCommand extends CommandHandler {

    /**
     * Send a whole book over to calibre.
     * First the file length gets sent, then the book content.
     */
    @Override
    public String handle(final CommunicatorListener listener, CalibreCommunicator communicator, JSONObject arguments) {
        try {
            // Both "lpath" and "position" are required. If either is missing, JSONException skips
            // all sending and emptyResponse is returned.
            final String lpath = arguments.getString("lpath"); //$NON-NLS-1$
            final int position = arguments.getInt("position"); //$NON-NLS-1$
            AppUtils.logAtLevelFormatted(7, "Command GetBookFileSegment: lpath=%s", lpath); //$NON-NLS-1$

            int thisBook;
            // When "thisBook" is absent or JSON null, the value -1 marks a transfer that is not
            // part of a numbered batch.
            if (arguments.has("thisBook") && !arguments.isNull("thisBook")) { //$NON-NLS-1$ //$NON-NLS-2$
                thisBook = arguments.optInt("thisBook"); //$NON-NLS-1$
            }
            else {
                thisBook = -1;
            }

            // The file size goes into the header and is also the divisor for every percentage
            // below.
            final int fileLength = (int)FileManager.getFileSize(CCApplication.getAppContext(), lpath);
            int numberOfBooks = 0;
            if (thisBook >= 0) {
                // The first book of a batch (index 0) triggers onFinished before its own progress
                // report.
                if (thisBook == 0) {
                    communicator.getListener().onFinished();
                }
                numberOfBooks = arguments.optInt("totalBooks"); //$NON-NLS-1$
                // The starting percentage comes from position, e.g. 2048 * 100 / 8192 = 25. The
                // zero-length check avoids dividing by zero, and such a file is reported as 100.
                if (fileLength > 0) {
                    communicator.getListener().onBookUpdated(
                            thisBook,
                            numberOfBooks,
                            position * 100 / fileLength,
                            100,
                            lpath,
                            true);
                }
                else {
                    communicator.getListener().onBookUpdated(
                            thisBook,
                            numberOfBooks,
                            100,
                            100,
                            lpath,
                            true);
                }
            }
            else {
                // Without a book index, onStop2 is called instead of a progress report.
                communicator.getListener().onStop2();
            }

            final JSONObject response = new JSONObject();
            response.put("willStream", true); //$NON-NLS-1$
            response.put("willStreamBinary", true); //$NON-NLS-1$
            response.put("fileLength", fileLength); //$NON-NLS-1$
            // The header is sent before any bytes, so calibre learns the length first.
            communicator.sendMessage(wrapResponse(response));

            // open the book file to send to calibre
            final FileInputStream in = FileManager.openFileForRead(CCApplication.getAppContext(), lpath);

            int bytesSent = 0;
            // send to calibre
            final byte[] buffer = new byte[4096];
            try {
                do {
                    final int bytesRead = FileManager.readBytes(in, buffer);
                    // A read that returns zero or less ends the loop.
                    if (bytesRead <= 0) {
                        break;
                    }
                    communicator.writeBytes(
                            buffer, // binary data
                            bytesRead); // length
                    bytesSent += bytesRead;
                    // Progress is recomputed after each chunk, e.g. 4096 bytes sent of 10000 gives
                    // round(40.96) = 41. For a non-batch call this passes -1 and 0 as the book
                    // index and count.
                    communicator.getListener().onBookUpdated(
                            thisBook,
                            numberOfBooks,
                            Math.round((float)bytesSent / (float)fileLength * 100.0F),
                            100,
                            lpath,
                            true);
                } while (true);
            }
            catch (IOException exception) {
                // A read or write error stops streaming. The file is still closed and onStart2
                // still runs.
                AppUtils.logDebugException("Exception sending book", exception); //$NON-NLS-1$
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException exception) {
                        AppUtils.logDebugException("Error closing book file", exception); //$NON-NLS-1$
                    }
                }
            }
            communicator.getListener().onStart2();
        }
        catch (JSONException exception) {
            AppUtils.logDebugException("Error reading arguments", exception); //$NON-NLS-1$
            return emptyResponse();
        }
        // Null tells the caller that no reply follows the streamed bytes.
        return null;
    }
}
