/*
 * Deletes old news books when the delete-older-news setting is on. It asks the shared BookDatabase
 * for books carrying the configured news tag and skips any whose source type is not "calibre". For
 * each remaining book, the first usable cc_delete_after_<days> tag sets the age limit; without
 * one, the day count from settings is used. A book past its limit has its file removed through
 * FileManager first, and only then is it dropped from the catalog, with widgets refreshed and a
 * database change announced. Each decision is written both to the debug log and to the connection
 * log.
 */
package com.torbeto.cclibrary;

import android.app.IntentService;
import android.content.Intent;

import com.torbeto.cclibrary.CrashLogger.LogType;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.BookList;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.LocalData.book.LocalBook;
import com.torbeto.cclibrary.Widgets.WidgetUpdater;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * IntentService runs onHandleIntent on a worker thread and handles queued intents one at a time,
 * so this work stays off the UI thread.
 */
public class DeleteNewsAlarmService extends IntentService {


    public DeleteNewsAlarmService()
    {
        // The string passed to IntentService names its worker thread.
        super("DeleteNewsAlarmService"); //$NON-NLS-1$
    }


    @Override
    public void onHandleIntent(Intent intent)
    {
        AppUtils.logAtLevel(0, "DeleteNewsAlarmService onHandleIntent"); //$NON-NLS-1$
        // When the setting is off, nothing is examined and the run only leaves a connection-log
        // line.
        if (AppSettings.deleteOlderNews(getApplicationContext()))
        {
            try
            {
                // This locale date format is used only to render dates in log messages.
                java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                // The current time is captured once, so every book in this run is measured against
                // the same cut-off instant.
                Calendar now = Calendar.getInstance();
                AppUtils.logMessageFormatted(LogType.CONNECTION_LOG,
                        "DeleteNewsService: Starting process: %s", //$NON-NLS-1$
                        df.format(now.getTime()));
                // The default age limit is read once per run and applies to every book that has no
                // usable deletion tag.
                int defaultDays = AppSettings.getDeleteNewsOlderThanDays(getApplicationContext());

                // The same catalog instance is later told about changes through notifyDbChange.
                BookDatabase catalog = BookDatabase.peekInstance();
                BookList newsBooks = catalog.getBooksWithTag(
                        AppSettings.getNewsTag(getApplicationContext()));
                for (LocalBook book: newsBooks)
                {
                    AppUtils.logAtLevelFormatted(0, "DeleteNewsService: possible news book %s:%s", //$NON-NLS-1$
                            book.getTitle(), book.getDateAddedToCc());
                    if ("calibre".equals(book.getSourceType())) //$NON-NLS-1$
                    {
                        // Only books that came from calibre are considered
                        String tags[] = book.getTags();
                        // handledByTag records whether a tag settled the decision, which stops the
                        // default rule from running; shouldDelete carries the verdict from either
                        // rule to the deletion step.
                        boolean handledByTag = false;
                        boolean shouldDelete = false;
                        for (String tag: tags)
                        {
                            if (tag.startsWith("cc_delete_after_")) //$NON-NLS-1$
                            {
                                // The tag gives the number of days after the book's date at which it
                                // should be deleted, so if that point is already past we delete it
                                try
                                {
                                    // The day count follows the last underscore: for
                                    // "cc_delete_after_7" the suffix parses to 7. A suffix that is
                                    // not a number throws NumberFormatException, which the catch
                                    // below logs before trying the next tag.
                                    int delay = tag.lastIndexOf('_');
                                    if (delay > 0)
                                    {
                                        delay = Integer.parseInt(tag.substring(delay + 1));
                                        // A negative count skips this tag without marking it
                                        // handled, so a later tag or the default rule decides
                                        // instead.
                                        if (delay < 0)
                                        {
                                            continue;
                                        }
                                        Calendar compareDate = Calendar.getInstance();
                                        // If the stored date cannot be parsed, compareDate stays
                                        // at the current time plus a non-negative delay. That is
                                        // never before the earlier captured now, so the book is
                                        // kept while the tag still counts as handled.
                                        Date bookDate = LocalBook.parseDate(book.getDateAddedToCc());
                                        if (bookDate != null)
                                        {
                                            compareDate.setTime(bookDate);
                                        }
                                        // Example: a book added on day 10 with tag
                                        // cc_delete_after_7 gives day 17, so a run on day 18
                                        // deletes it and a run on day 16 keeps it.
                                        compareDate.add(Calendar.DATE, delay);
                                        if (compareDate.before(now))
                                        {
                                            AppUtils.logAtLevelFormatted(0,
                                                    "DeleteNewsService: delete book because of tag %s (%s)", //$NON-NLS-1$
                                                    tag, df.format(compareDate.getTime()));
                                            AppUtils.logMessageFormatted(LogType.CONNECTION_LOG,
                                                    "DeleteNewsService: delete book because of tag %s (%s)", //$NON-NLS-1$
                                                    tag, df.format(compareDate.getTime()));
                                            shouldDelete = true;
                                        }
                                        else
                                        {
                                            AppUtils.logAtLevelFormatted(0,
                                                    "DeleteNewsService: not deleting book because of tag %s (%s)", //$NON-NLS-1$
                                                    tag, df.format(compareDate.getTime()));
                                            AppUtils.logMessageFormatted(LogType.CONNECTION_LOG,
                                                    "DeleteNewsService: not deleting book because of tag %s (%s)", //$NON-NLS-1$
                                                    tag, df.format(compareDate.getTime()));

                                        }
                                        // Only the first usable tag decides
                                        handledByTag = true;
                                        // Once one tag is handled, no later tag is examined,
                                        // whatever its number.
                                        break;
                                    }
                                }
                                catch (Throwable err)
                                {
                                    // A failure here affects only this tag, and the loop goes on
                                    // to the next one.
                                    AppUtils.logDebugException("DeleteNewsService:Problem computing should delete for tag " + tag, err); //$NON-NLS-1$
                                    AppUtils.logMessageFormatted(LogType.CONNECTION_LOG,
                                            "DeleteNewsService: Problem computing should delete for tag %s:%s", //$NON-NLS-1$
                                            tag, book.getTitle());
                                }
                            }
                        }
                        // Example: with a default of 3 days, a book added on day 10 is deleted by
                        // any run after day 13.
                        if (!handledByTag)
                        {
                            // We couldn't find a tag indicating how old we should let the book be before deleting.
                            // Assume that it is a standard news download.
                            Calendar compareDate = Calendar.getInstance();
                            Date bookDate = LocalBook.parseDate(book.getDateAddedToCc());
                            // Without a parseable date the default rule never deletes the book.
                            if (bookDate != null)
                            {
                                compareDate.setTime(bookDate);
                                compareDate.add(Calendar.DATE, defaultDays);
                                if (compareDate.before(now))
                                {
                                    AppUtils.logAtLevelFormatted(0,
                                            "DeleteNewsService: delete book because of default %d (%s)", //$NON-NLS-1$
                                            defaultDays, df.format(compareDate.getTime()));
                                    AppUtils.logMessageFormatted(LogType.CONNECTION_LOG,
                                            "DeleteNewsService: delete book because of default %d (%s)", //$NON-NLS-1$
                                            defaultDays, df.format(compareDate.getTime()));
                                    shouldDelete = true;
                                }
                            }
                            else
                            {
                                AppUtils.logAtLevelFormatted(0,
                                        "DeleteNewsService: not deleting book because of default %d (%s)", //$NON-NLS-1$
                                        defaultDays, df.format(compareDate.getTime()));
                                AppUtils.logMessageFormatted(LogType.CONNECTION_LOG,
                                        "DeleteNewsService: not deleting book because of default %d (%s)", //$NON-NLS-1$
                                        defaultDays, df.format(compareDate.getTime()));
                            }

                        }
                        if (shouldDelete)
                        {
                            String path = book.getPath();
                            AppUtils.logAtLevelFormatted(0, "DeleteNewsService: trying to delete book %s:%s", //$NON-NLS-1$
                                    path, book.getTitle());
                            AppUtils.logMessageFormatted(LogType.CONNECTION_LOG,
                                    "DeleteNewsService: trying to delete book %s:%s", //$NON-NLS-1$
                                    path, book.getTitle());
                            // The file is deleted before the catalog entry. If file deletion
                            // reports failure, the book stays listed and is examined again on the
                            // next run.
                            if (FileManager.deleteBook(getApplicationContext(), path))
                            {
                                // remove this file from the catalog
                                BookDatabase.peekInstance().deleteBook(path, false);
                                // remove anything from a widget which might point at this file
                                WidgetUpdater.updateAllWidgets(getApplicationContext());
                                AppUtils.logAtLevelFormatted(0, "DeleteNewsService: deleted news \"%s\"", book.getTitle()); //$NON-NLS-1$
                                AppUtils.logMessageFormatted(LogType.CONNECTION_LOG,
                                        "DeleteNewsService: deleted news \"%s\"", //$NON-NLS-1$
                                        book.getTitle());
                                // The change is announced after each deleted book, not once at the
                                // end of the run.
                                catalog.notifyDbChange();
                            }
                            else
                            {
                                AppUtils.logAtLevelFormatted(13, "DeleteNewsService: failed to delete book %s", //$NON-NLS-1$
                                        path);
                                AppUtils.logMessageFormatted(LogType.CONNECTION_LOG,
                                        "DeleteNewsService: failed to delete book %s", //$NON-NLS-1$
                                        path);
                            }
                            
                        }
                    }
                }

            }
            catch (Throwable t)
            {
                // Any exception ends processing for the rest of the list in this run, and books
                // not yet reached wait for the next run.
                AppUtils.logDebugException("DeleteNewsAlarmService: exception processing list", t); //$NON-NLS-1$
                AppUtils.logMessageWithException(LogType.CONNECTION_LOG,
                        "DeleteNewsAlarmService: exception processing list", t); //$NON-NLS-1$
            }
        }
        else
        {
            AppUtils.logMessage(LogType.CONNECTION_LOG,
                    "DeleteNewsService: Option to delete is false"); //$NON-NLS-1$
        }
    }

}
