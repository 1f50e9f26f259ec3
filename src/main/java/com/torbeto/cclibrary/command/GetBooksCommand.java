/*
 * Answers calibre's request for the whole book list. A storage scan for untracked files runs only
 * when the database reports fewer than 20 books and the scan-on-connect setting is true. A header
 * with the total count goes out first. If calibre uses cached metadata, a short record is sent per
 * book, placeholders pad the count, and the keys read back replace the list to send. Full metadata
 * then follows for each listed book and for each newly found file, and the listener is told
 * whether a write failed.
 */
package com.torbeto.cclibrary.command;

import android.content.Context;
import android.util.Log;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.BookList;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.LocalData.book.LocalBook;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;
import com.torbeto.cclibrary.calibre.CalibreCommunicator.CommunicatorListener;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calibre has asked for (all) metadata. That consists of sending over some counts, and then all the
 * metadata records. Here we do that.
 */
public class GetBooksCommand extends CommandHandler {

    /**
     * Send metadata of each local book back to calibre. If possible and we haven't been
     * overloaded by # of books, also scan the file system for more.
     */
    @Override
    public String handle(CommunicatorListener listener, CalibreCommunicator communicator, JSONObject arguments) {
        final Context context = CCApplication.getAppContext();
        final BookDatabase db = BookDatabase.peekInstance();
        // This database count is the base of the total that the header reports.
        int numberOfBooks = db.getCappedBookCount();
        JSONObject response = new JSONObject();
        try {
            Boolean willScan;
            HashSet<String> newBooks = null;
            // don't scan the file system when there are already too many books
            if (numberOfBooks >= 20) {
                // At 20 or more books, scanning is skipped and newBooks stays empty.
                willScan = false;
            }
            else {
                // The setting is a Boolean that may be null, and the check below treats null as no
                // scan.
                willScan = AppSettings.getScanOnConnect(context);
            }
            if (willScan != null && willScan) {
                // check for new books from scanning file system
                final HashSet<String> books = db.getAllBookLpaths(true);
                // The known lpaths are passed to findBooks, and each path it returns is added to
                // the count. For example, 5 records plus 3 found files gives a count of 8.
                newBooks = FileManager.findBooks(context, books); // this scans file system
                numberOfBooks += newBooks.size();
            }
            else {
                newBooks = new HashSet<String>();
            }

            response.put("count", numberOfBooks); //$NON-NLS-1$
            response.put("willStream", true); //$NON-NLS-1$
            response.put("willScan", true); //$NON-NLS-1$

            if (newBooks.size() > 0) {
                communicator.getListener().onNewBooksFound(newBooks.size());
            }

            AppUtils.logAtLevelFormatted(Log.INFO, "Command GetBooks: count=%d, new books=%d", numberOfBooks, newBooks.size());  //$NON-NLS-1$

            // The header leaves before any book record, so later failures cannot change the count
            // calibre was given.
            communicator.sendMessage(wrapResponse(response));
            BookList bookRecords = db.getAllBookRecords();
            boolean canSendBookFormats = arguments.optBoolean("canSupportBookFormatSync", false); //$NON-NLS-1$
            // Format sync needs both calibre's offer and the local setting. The setting being off
            // always wins.
            if (! AppSettings.syncBookFormats(context)) {
                canSendBookFormats = false;
                AppUtils.logAtLevel(Log.INFO, "Not syncing books");  //$NON-NLS-1$
            }
            else if (canSendBookFormats) {
                AppUtils.logAtLevel(Log.INFO, "Syncing books");  //$NON-NLS-1$
            }
            // Calibre's supportsSync flag is used here only for logging and for the warning toast.
            boolean calibreSupportsSync = arguments.optBoolean("supportsSync", false); //$NON-NLS-1$
            boolean oneWaySync = AppSettings.isOneWayReadSync(context);
            if (oneWaySync) {
                AppUtils.logAtLevelFormatted(Log.INFO, "oneWaySync enabled. Ignored calibre supportsSync %b", calibreSupportsSync); //$NON-NLS-1$
            }
            else if (!calibreSupportsSync) {
                // let user know that this calibre can't sync.
                final String isReadColumn = AppSettings.getIsReadSyncColumn(context);
                final String isReadDateColumn = AppSettings.getIsReadDateSyncColumn(context);
                // The toast appears only if the user configured an is-read column or an is-read
                // date column. With both names empty, nothing is shown.
                if ((isReadColumn.length() > 0 || isReadDateColumn.length() > 0)) {
                    AppUtils.logAtLevel(Log.INFO, "Told user that calibre doesn't support sync"); //$NON-NLS-1$
                    communicator.getListener().showToast(context.getString(R.string.calibreVersionCannotSync), 2, true);
                }
            }

            // when caching, calibre sends a message back, asking for whatever meta data it needs.
            if (arguments.optBoolean("willUseCachedMetadata", false)) { //$NON-NLS-1$
                communicator.getListener().onMessage("Asking calibre what metadata it needs");
                for (final Iterator<LocalBook> iterator = bookRecords.iterator(); iterator.hasNext();) {
                    final LocalBook book = iterator.next();
                    final JSONObject bookInfo = new JSONObject();
                    // Each short record carries identity and read state but no size.
                    // "_format_mtime_" is added only when format sync is on.
                    bookInfo.put("priKey", book.getPrimaryKey()); //$NON-NLS-1$
                    bookInfo.put("uuid", book.getUuid()); //$NON-NLS-1$
                    bookInfo.put("extension", book.getExtension()); //$NON-NLS-1$
                    bookInfo.put("lpath", book.getPath()); //$NON-NLS-1$
                    bookInfo.put("last_modified", book.getLastModified()); //$NON-NLS-1$
                    bookInfo.put("_is_read_", book.getIsRead()); //$NON-NLS-1$
                    bookInfo.put("_sync_type_", 0); //$NON-NLS-1$
                    bookInfo.put("_last_read_date_", book.getLastReadDate()); //$NON-NLS-1$
                    if (canSendBookFormats) {
                        bookInfo.put("_format_mtime_", FileManager.getLastModifiedString(context, book.getPath())); //$NON-NLS-1$
                    }
                    communicator.sendMessage(wrapResponse(bookInfo));
                }
                AppUtils.logAtLevelFormatted(Log.INFO, "in middle of caching: book.size=%d, numberOfBooks=%d", bookRecords.size(), numberOfBooks); //$NON-NLS-1$

                // pad with placeholder entries up to the reported count
                for (int index = bookRecords.size(); index < numberOfBooks; index++) {
                    final JSONObject bookInfo = new JSONObject();
                    bookInfo.put("priKey", -1); //$NON-NLS-1$
                    bookInfo.put("uuid", "xxxxx" + index); //$NON-NLS-1$ //$NON-NLS-2$
                    bookInfo.put("extension", "xxxxx"  + index); //$NON-NLS-1$ //$NON-NLS-2$
                    bookInfo.put("last_modified", "0001/01/01"); //$NON-NLS-1$ //$NON-NLS-2$
                    communicator.sendMessage(wrapResponse(bookInfo));
                }
                AppUtils.logAtLevel(Log.INFO, "Command GetBooks: caching, sent uuids");  //$NON-NLS-1$

                try {
                    // Now we get a series of priKeys. These keys identify the books in the
                    // database that need their data to be sent to calibre.
                    final JSONArray sent = communicator.readMessage();
                    // The second element of calibre's first reply holds "count", the number of key
                    // messages to read next, defaulting to 0.
                    final JSONObject wanted = sent.getJSONObject(1);
                    final int count = wanted.optInt("count", 0); //$NON-NLS-1$
                    AppUtils.logAtLevelFormatted(Log.INFO, "Command GetBooks: caching, need to send: %d", count);  //$NON-NLS-1$

                    // The list is replaced so the send loop below covers only the requested books.
                    // Negative keys, such as the -1 placeholders, are skipped.
                    bookRecords = new BookList(); // this is what we will loop through to send books.
                    for (int index = 0; index < count; index++) {
                        final JSONArray message = communicator.readMessage();
                        final JSONObject book = message.getJSONObject(1);
                        final long priKey = book.optLong("priKey", 0); //$NON-NLS-1$
                        if (priKey >= 0) {
                            bookRecords.add(new LocalBook(priKey));
                        }
                    }
                } catch (final Exception exception) {
                    // If reading fails before the list is replaced, the full record list is sent.
                    // If it fails afterwards, only the keys read so far are sent.
                    AppUtils.logDebugException("Exception in getbooks cache code", exception); //$NON-NLS-1$
                }
            }
            communicator.getListener().onCancel();
            boolean writeFailed = false;
            int position = 0;
            for (final Iterator<LocalBook> iterator = bookRecords.iterator(); iterator.hasNext();) {
                final LocalBook book = iterator.next();
                JSONObject bookInfo = book.getMetadata();
                // addBookSize throws when the metadata has no "lpath", which abandons the whole
                // send through the outer catch.
                bookInfo = addBookSize(context, bookInfo);
                bookInfo.put("_is_read_", book.getIsRead()); //$NON-NLS-1$
                bookInfo.put("_sync_type_", 0); //$NON-NLS-1$
                bookInfo.put("_last_read_date_", book.getLastReadDate()); //$NON-NLS-1$
                // A failed write ends this loop and records the failure. The new-book loop below
                // still runs.
                if (! communicator.sendMessage(wrapResponse(bookInfo))) {
                    writeFailed = true;
                    break;
                }
                // Progress is reported every tenth record, at positions 1, 11, 21 and so on.
                if (position % 10 == 1) {
                    AppUtils.logAtLevelFormatted(Log.INFO, "Command GetBooks: send metadata sequence=%d", position);  //$NON-NLS-1$
                    communicator.getListener().onDeviceInfo(
                            bookRecords.size(),
                            position,
                            context.getString(R.string.sendingMetadataToCalibre),
                            null);
                }
                position++;
            }
            // The position counter carries on from the database loop.
            for (final String lpath : newBooks) {
                JSONObject bookInfo = FileManager.getEpubMetadata(context, lpath);
                if (bookInfo != null) {
                    // Parsed epub metadata is saved with both flags false. A file that yields no
                    // metadata is sent with only its lpath and "_new_book_".
                    db.saveBook(bookInfo, false, false);
                }
                else {
                    bookInfo = new JSONObject();
                    bookInfo.put("lpath", lpath); //$NON-NLS-1$
                    bookInfo.put("_new_book_", true); //$NON-NLS-1$
                }
                // Sync type 3 marks scanned files, while database records use 0.
                bookInfo.put("_sync_type_", 3); //$NON-NLS-1$
                // The return value is not needed because the metadata object is changed in place.
                addBookSize(context, bookInfo);
                if (! communicator.sendMessage(wrapResponse(bookInfo))) {
                    writeFailed = true;
                    break;
                }
                if (position % 10 == 1) {
                    AppUtils.logAtLevelFormatted(Log.INFO, "Command GetBooks: send new book sequence=%d", position);  //$NON-NLS-1$
                    communicator.getListener().onDeviceInfo(
                            numberOfBooks,
                            position,
                            context.getString(R.string.sendingMetadataToCalibre),
                            null);
                }
                position++;
            }
            communicator.getListener().onStatusChanged(writeFailed);
            // Everything has been streamed, so null is returned. After a JSONException, the header
            // object is returned wrapped instead.
            response = null;
        }
        catch (final JSONException exception) {
            AppUtils.logDebugException("Error putting in book information.", exception); //$NON-NLS-1$
        }
        AppUtils.logAtLevel(Log.INFO, "Command GetBooks: finished");  //$NON-NLS-1$
        if (response == null) {
            return null;
        }
        return wrapResponse(response);
    }

    /**
     * Give calibre a value for book size.
     */
    private JSONObject addBookSize(Context context, JSONObject metadata) throws JSONException {
        // getString throws JSONException when "lpath" is missing, and the exception passes to the
        // caller.
        final String lpath = metadata.getString("lpath"); //$NON-NLS-1$
        metadata.put("size", FileManager.getFileSize(context, lpath)); //$NON-NLS-1$
        return metadata;
    }
}
