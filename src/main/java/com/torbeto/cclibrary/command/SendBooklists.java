/*
 * Receives calibre's collections and, when calibre streams them, the metadata of every book.
 * Collections are written first; then each streamed message is read directly from the connection
 * and queued for a DbUpdateThread held in static fields, ended with a null-metadata entry, after
 * which handle waits for the thread to finish. Widgets are refreshed on every path. A wrapped
 * reply is returned only when nothing was streamed or an early exception hit.
 */
package com.torbeto.cclibrary.command;

import android.content.Context;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.Widgets.WidgetUpdater;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;
import com.torbeto.cclibrary.calibre.CalibreCommunicator.CommunicatorListener;

import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendBooklists extends CommandHandler {
    @Override
    public String handle(CommunicatorListener listener, CalibreCommunicator server, JSONObject arguments) {
        // Stays true when metadata is not streamed or an exception occurs before streaming; the
        // finally below clears it after any streaming.
        boolean needResponse = true;
        Context context = CCApplication.getAppContext();
        // Always false here and passed to DbUpdateThread as its last argument.
        boolean throttleUi = false;

        try {
            JSONObject collections = arguments.getJSONObject("collections");
            // Sync is on when calibre says it supports it or the app is set to one-way read sync.
            boolean supportsSync = arguments.optBoolean("supportsSync") || AppSettings.isOneWayReadSync(context);
            BookDatabase.peekInstance().writeCollections(collections);

            server.getListener().onCancel();
            if (arguments.optBoolean("willStreamMetadata")) {
                try {
                    int count = arguments.getInt("count");
                    int currentBook = 0;
                    while (true) {
                        if (currentBook >= count) {
                            needResponse = false;
                            break;
                        }
                        server.getListener().onDeviceInfo(count, currentBook, context.getString(R.string.receivingMetadataFromCalibre), null);

                        // A null message ends the loop before count books have arrived, leaving
                        // needResponse true.
                        JSONArray a = server.readMessage();
                        if (a == null)
                            break;
                        // Element 1 of each message holds the book's data object.
                        JSONObject metadata = a.getJSONObject(1).getJSONObject("data");
                        String title = metadata.optString("title", "error");

                        // The fields are static, so every instance shares one queue and thread; a
                        // dead thread is replaced.
                        if (sendThread == null || !sendThread.isAlive()) {
                            AppUtils.logAtLevel(5, "Command SendBooklists: creating queue object");
                            queue = new ArrayBlockingQueue<>(4);
                            sendThread = new DbUpdateThread("SendBooklists", queue, supportsSync, throttleUi);
                        }
                        QueuedBook book = new QueuedBook(metadata, currentBook);
                        // Blocks once four entries are waiting, pacing reads to the database
                        // thread.
                        queue.put(book);
                        AppUtils.logAtLevelFormatted(4, "Command SendBooklists: queued #%d of %d, title=%s, series sort=%s",
                                currentBook, count, title, metadata.optString("_series_sort_", ""));
                        currentBook++;
                    }
                    if (queue != null) {
                        // The null-metadata entry marks the end of the queue for the thread.
                        queue.put(new QueuedBook(null, 0));
                        try {
                            // wait until the update thread has finished
                            while (sendThread.isAlive()) {
                                Thread.sleep(100);
                            }
                        } catch (Throwable e) {
                        }
                        queue = null;
                        sendThread = null;
                    }
                    // Gets true only when the stream ended early, false when all count books were
                    // queued.
                    server.getListener().onStatusChanged(needResponse);
                } finally {
                    // Runs even on exceptions, so a streamed list never gets a wrapped reply.
                    needResponse = false;
                }
            } else {
                server.getListener().onMessage(context.getString(R.string.receivingMetadataFromCalibre));
            }
        } catch (Exception e) {
            AppUtils.logDebugException("SendBookLists exception", e);
        }
        WidgetUpdater.updateAllWidgets(context);

        if (needResponse) {
            return wrapResponse(null);
        }
        return null;
    }
    private static ArrayBlockingQueue<QueuedBook> queue;
    private static DbUpdateThread sendThread;
}
