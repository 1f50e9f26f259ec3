package com.torbeto.cclibrary.command;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;

import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * When saving book records to database, do it in separate, asynchronous thread.
 */
public class DbUpdateThread extends Thread {

    /** Books waiting to be saved */
    private ArrayBlockingQueue<QueuedBook> queue;
    /** Passed through to the database when saving. */
    private boolean supportsSync;
    /** Command that initiated this update */
    private String command;
    /** Passed through to the database when saving. */
    private boolean allowCreation;

    /**
     * Make and start a new thread.
     * @param _command Name of command that caused the thread to be started.
     * @param _queue Books waiting to be saved
     * @param _supportsSync Passed through to the database when saving.
     * @param _allowCreation Passed through to the database when saving.
     */
    public DbUpdateThread(String _command, ArrayBlockingQueue<QueuedBook> _queue, boolean _supportsSync, boolean _allowCreation) {
        AppUtils.logAtLevelFormatted(
                5, "DbUpdateThread starting: command=%s, supportsSync=%b, allowCreation=%b", //$NON-NLS-1$
                _command,
                _supportsSync,
                _allowCreation);
        command = _command;
        queue = _queue;
        supportsSync = _supportsSync;
        allowCreation = _allowCreation;

        setDaemon(true);
        start();
    }

    /**
     * Thread's "main()"
     */
    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                final QueuedBook place = queue.take();
                if (place.metadata == null) { // an entry without metadata ends the thread
                    break;
                }

                final Long start = new Date().getTime();

                try {
                final BookDatabase db = BookDatabase.peekInstance();
                if (db.getCappedBookCount() <= 20) {
                    db.saveBook(place.metadata, supportsSync, allowCreation);
                    AppUtils.logAtLevelFormatted(
                            5,
                            "Command %s: queue finished %d in %d ms, title=%s, lpath=%s", //$NON-NLS-1$
                            command,
                            place.bookIndex,
                            new Date().getTime() - start,
                            place.title,
                            place.lpath);
                }
                else {
                    AppUtils.logAtLevelFormatted(
                            5,
                            "Command %s: too many books. queue skipped %d, title=%s", //$NON-NLS-1$
                            command,
                            place.bookIndex,
                            place.title);
                }
                }
                catch (Exception exception) {
                    AppUtils.logDebugException("Error in save book thread", exception); //$NON-NLS-1$
                }
            }
        }
        catch (Exception exception) {
            AppUtils.logDebugException("Error in save book thread", exception); //$NON-NLS-1$
        }
        AppUtils.logAtLevelFormatted(5, "Command %s: queue thread exited", command); //$NON-NLS-1$
    }
}
