/*
 * Builds the rows of a book-list home-screen widget, each showing a book's cover, title, series
 * and authors. Text sizes come from the launcher icon size, and the cover side comes from a
 * setting read once in the constructor. Rows are drawn from the inherited items list. A book with
 * no sort keys, or a lookup that throws, gets the no-book placeholder layout. Each real row
 * carries a fill-in intent holding its item id, which Android merges into the pending intent
 * template that ReaderAppWidgetProvider.onUpdate sets on the collection view.
 */
package com.torbeto.cclibrary.Widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.LocalBook;

public class BookListRemoteViewsFactory extends WidgetItemsFactory
{
    /**
     * Read once when the factory is built, so a change to the thumbnail setting shows only in
     * factories created later.
     */
    private boolean rightAligned;
    private float largeTextSize;
    private float smallTextSize;

    public BookListRemoteViewsFactory(Context context, Intent intent) {
        super(context, intent, 10);
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        largeTextSize = (float) (AppUtils.getLauncherIconSize(context) / scaledDensity * 0.3);
        smallTextSize = (float) (AppUtils.getLauncherIconSize(context) / scaledDensity * 0.25);
        rightAligned = AppSettings.moveThumbnailsToRightInBooklist(context);
    }

    @Override
    public RemoteViews getViewAt(int position)
    {
        long itemId;
        try
        {
            itemId = items.get(position).itemId;
            // Both an unknown book and any exception here, such as a position past the end of
            // items, produce the same placeholder row.
            if (BookDatabase.peekInstance().getSortKeys(itemId) == null) {
                return new RemoteViews(context.getPackageName(), R.layout.reader_widget_item_no_book);
            }
        }
        catch (Throwable ex)
        {
            AppUtils.logDebugException("widget getViewAt", ex);
            return new RemoteViews(context.getPackageName(), R.layout.reader_widget_item_no_book);
        }
        LocalBook book = new LocalBook(itemId);
        RemoteViews rv;
        if (rightAligned)
        {
            rv = new RemoteViews(context.getPackageName(),
                    R.layout.reader_booklist_widget_row_right);
        }
        else
        {
            rv = new RemoteViews(context.getPackageName(),
                    R.layout.reader_booklist_widget_row_left);
        }
        rv.setImageViewBitmap(R.id.readerWidgetCoverImage, book.getSquareCover(context, true));
        rv.setTextViewText(R.id.reader_booklist_row_text, book.getTitle());
        rv.setTextViewText(R.id.reader_booklist_row_text2, book.getSeriesDisplay());
        rv.setTextViewText(R.id.reader_booklist_row_text3, book.getAuthorsDisplayDefault());
        rv.setFloat(R.id.reader_booklist_row_text, "setTextSize", largeTextSize);
        rv.setFloat(R.id.reader_booklist_row_text2, "setTextSize", smallTextSize);
        rv.setFloat(R.id.reader_booklist_row_text3, "setTextSize", smallTextSize);
        Bundle extras = new Bundle();
        // This key must match the one ReaderAppWidgetProvider.onReceive reads, or taps open the
        // book with id 0.
        extras.putLong("com.torbeto.cclibrary.ReaderLaunchAppWidgetProvider.EXTRA_ITEM", itemId);
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        // Only the extras are set here; the target and action come from the template on
        // R.id.readerWidgetView.
        rv.setOnClickFillInIntent(R.id.readerWidgetItem, fillInIntent);
        return rv;
    }
}
