/*
 * Receives one book file from calibre per call. It may first confirm readiness, possibly with a
 * new lpath, then streams exactly length bytes from the connection into the file in chunks and
 * queues the book's metadata for a background DbUpdateThread. Instance state ties a batch
 * together: a missing or finished thread is replaced with a new queue and thread, and the last
 * book (thisBook == totalBooks-1) adds a null-metadata sentinel, waits for the thread to end and
 * clears queue and thread. Successful calls return null, failures an empty response.
 */
package com.torbeto.cclibrary.command;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.LocalData.book.JsonBook;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;
import com.torbeto.cclibrary.calibre.CalibreCommunicator.CommunicatorListener;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class SendBook extends CommandHandler {
    @Override
    public String handle(CommunicatorListener listener, CalibreCommunicator server, JSONObject arguments) {
        Context context = CCApplication.getAppContext();
        try {
            long start_time = new Date().getTime();
            JSONObject metadata = arguments.getJSONObject("metadata");
            // optInt gives 0 when length is missing; the loop then stops at once and an empty file
            // is kept.
            int bookLength = arguments.optInt("length");
            int thisBook = arguments.optInt("thisBook");
            int totalBooks = arguments.optInt("totalBooks");
            boolean wantsSendOk = arguments.optBoolean("wantsSendOkToSendbook", false);
            boolean supportsLpathChanges = arguments.optBoolean("canSupportLpathChanges", false);

            String title = metadata.optString("title", "error");
            // lpath comes from the arguments, not from metadata, and may be replaced below.
            String lpath = arguments.getString("lpath");

            // The reply is sent before any book bytes are read; args stays null unless the lpath
            // was rewritten.
            if (wantsSendOk) {
                AppUtils.logAtLevelFormatted(5, "current lpath=%s", lpath);
                JSONObject args = null;
                // The lpath is rebuilt only when calibre accepts lpath changes and the CC template
                // setting is on; it is also written into metadata so the queued database record
                // points at the same file.
                if (supportsLpathChanges) {
                    if (AppSettings.useCcFileTemplate(context)) {
                        lpath = FileManager.buildExportName(context, new JsonBook(metadata), FileManager.getExtension(lpath));
                        args = new JSONObject();
                        args.put("lpath", lpath);
                        metadata.put("lpath", lpath);
                        AppUtils.logAtLevelFormatted(5, "new lpath=%s", lpath);
                    }
                }
                server.sendMessage(wrapResponse(args));
            }
            // The warning is shown at most once per batch, when deleteMatchingFormat returns a
            // non-negative id; the flag is cleared again at the last book.
            if (!wrongCountWarned) {
                long matchingBookId = BookDatabase.peekInstance().deleteMatchingFormat(metadata);
                if (matchingBookId >= 0) {
                    wrongCountWarned = true;
                    server.getListener().showToast(context.getString(R.string.calibreShowsWrongNumberOfBooks),
                            2, true);
                    AppUtils.logAtLevelFormatted(5, "Told user that calibre book count might be wrong for title %s", title);
                }
            }

            AppUtils.logAtLevelFormatted(5, "Command SendBook: receiving sequence %d of %d, title=%s lpath=%s",
                    thisBook, totalBooks, title, lpath);
            int bytesRead = 0;
            if (thisBook == 0) {
                server.getListener().onFinished();
            }
            server.getListener().onBookUpdated(thisBook, totalBooks, bytesRead, 100, title, false);

            // A null stream means the file could not be opened: the user is told, the connection
            // is dropped and null is returned.
            OutputStream out = FileManager.openFileForWrite(context, lpath);
            if (out == null) {
                AppUtils.logAtLevelFormatted(5, "Command SendBook: Failed to write book file, title=%s", title);
                server.getListener().showToast("CC cannot write the book file. Disconnecting from calibre",
                        3, true);
                server.disconnect();
                return null;
            }

            // Buffer size matches maxBookContentPacketLen sent to calibre in
            // GetInitialisationInfo.
            byte[] bytes = new byte[server.getMaxChunkSize(context)];
            int alreadyRead = 0;
            while (true) {
                if (alreadyRead == bookLength)
                    break;
                try {
                    // Never asks for more than what remains: for length 10000 and a 4096-byte
                    // buffer the reads are 4096, 4096 and 1808.
                    bytesRead = server.readBytes(bytes, Math.min(bookLength - alreadyRead, bytes.length));
                    // A negative count means the stream ended early, so the partial file is closed
                    // and deleted.
                    if (bytesRead < 0)
                        return finishBook(context, server, lpath, out);
                    FileManager.writeBytes(out, bytes, bytesRead);
                    alreadyRead += bytesRead;
                    // Float division keeps the fraction: 4096 of 10000 is 40.96, reported as 41.
                    int percent = Math.round((float)alreadyRead / bookLength * 100);
                    server.getListener().onBookUpdated(thisBook, totalBooks, percent, 100, title, false);
                } catch (IOException e) {
                    AppUtils.logDebugException("IOException writing a book", e);
                    FileManager.closeQuietly(out);
                    FileManager.deleteBook(context, lpath);
                    server.getListener().onProbablyOutOfSpace();
                    return emptyResponse();
                } catch (Throwable e) {
                    AppUtils.logDebugException("Error in SendBook", e);
                    return finishBook(context, server, lpath, out);
                }
            }
            FileManager.closeQuietly(out);
            FileManager.scanMediaFile(context, lpath);
            AppUtils.logAtLevelFormatted(5, "Command SendBook: received book. length=%d", bookLength);

            // The queue holds four entries, so put blocks while the thread lags and slows further
            // reads from calibre.
            if (sendThread == null || !sendThread.isAlive()) {
                AppUtils.logAtLevel(5, "Command SendBook: creating queue object");
                queue = new ArrayBlockingQueue<>(4);
                sendThread = new DbUpdateThread("SendBook", queue, true, true);
            }
            queue.put(new QueuedBook(metadata, thisBook));
            AppUtils.logAtLevelFormatted(5, "Command SendBook: queued metadata write. queue length=%d", queue.size());

            // After the last book the null-metadata entry marks the end of the queue for the
            // thread.
            if (thisBook == (totalBooks-1)) {
                wrongCountWarned = false;
                queue.put(new QueuedBook(null, 0));
                try {
                    // wait until the update thread has finished
                    while (sendThread.isAlive()) {
                        Thread.sleep(100);
                    }
                    // With 0 and 0, remaining starts at -1 plus the queue size, so an empty queue
                    // cancels the notification.
                    updateDownloadNotification(0, 0);
                } catch (Throwable e) {
                }
                queue = null;
                sendThread = null;
                server.getListener().onStart2();
            } else {
                updateDownloadNotification(totalBooks, thisBook);
            }

            AppUtils.logAtLevelFormatted(5, "Command SendBook: finished book %d in %d ms",
                    thisBook, new Date().getTime() - start_time);
            // Returns null rather than a wrapped response.
            return null;
        } catch (JSONException e) {
            AppUtils.logDebugException("Error getting argument information.", e);
        } catch (Exception e) {
            AppUtils.logDebugException("Sendbook general exception", e);
        }
        return emptyResponse();
    }

    /**
     * Shared failure cleanup: close, delete the partial file, report a connection error, return an
     * empty response.
     */
    private String finishBook(Context context, CalibreCommunicator server, String lpath, OutputStream out) {
        FileManager.closeQuietly(out);
        FileManager.deleteBook(context, lpath);
        server.getListener().onGeneralConnectionError();
        return emptyResponse();
    }

    private synchronized void updateDownloadNotification(int totalBooksToDownload, int thisBook) {
        // For 5 books with thisBook 1 this gives 3, and two queued metadata entries raise it to 5.
        int remaining = totalBooksToDownload - (thisBook + 1);
        try {
            remaining += queue.size();
            if (remaining <= 0) {
                (( NotificationManager) CCApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(R.id.bookDownloaderNotification);
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(CCApplication.getAppContext());
                builder.setContentTitle("Calibre Companion");
                builder.setContentText("Downloading books: " + remaining + " remaining");
                builder.setSmallIcon(R.drawable.notification_icon);
                Notification note = builder.build();
                // Marks the notification as an ongoing event while books remain.
                note.flags |= Notification.FLAG_ONGOING_EVENT;
                (( NotificationManager) CCApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(R.id.bookDownloaderNotification, note);
            }
        } catch (Throwable e) {
            AppUtils.logDebugException("Cloud download queue createNotification", e);
        }
    }

    /**
     * Set once the wrong-count toast is shown, so later books in the same batch skip the check.
     */
    private boolean wrongCountWarned = false;
    private ArrayBlockingQueue<QueuedBook> queue;
    private DbUpdateThread sendThread;

}
