/*
 * Supplies the items of a collection widget from the ids of books the reader app opened, capped at
 * the count saved for the widget or else the caller's default. The list is filled in onCreate and
 * rebuilt in onDataSetChanged from AppSettings. getViewAt turns each id into a cover view whose
 * click fill-in intent carries the book id. An id with no sort keys in BookDatabase, or any id
 * whose lookup throws, gets a no-book row instead.
 */
package com.torbeto.cclibrary.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.LocalBook;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class WidgetItemsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * ItemRef wrappers in display order. An index in this list is the widget's item position.
     */
    protected List<ItemRef> items;
    protected Context context;
    /**
     * Fixed in the constructor, so a count changed later only applies to a newly created factory.
     */
    private int maxItems;

    /*------------------------------------------------------------------------*/
    public WidgetItemsFactory(Context context, Intent intent, int defaultCount) {
        this.context = context;
        // getExtras must be non-null here. The id selects this widget's saved count.
        int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        LinkedHashMap<Integer, Integer> widgetCount = AppSettings.getWidgetCountInfo(context);
        maxItems = defaultCount;
        if (widgetCount.containsKey(widgetId)) {
            maxItems = widgetCount.get(widgetId);
        }
        items = new ArrayList<>();
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /*------------------------------------------------------------------------*/
    @Override
    public void onCreate() {
        ArrayList<Long> bookIds = AppSettings.getOpenedByReaderAppIds(context);
        int num = 0;
        for(long itemId: bookIds) {
            num++;
            // The counter goes up before the check, so exactly maxItems ids are kept. For example,
            // maxItems 4 with 6 ids adds the first 4 and stops at the fifth.
            if(num > maxItems) {
                break;
            }
            items.add(new ItemRef(itemId));
        }
    }

    /*------------------------------------------------------------------------*/
    @Override
    public void onDestroy() {
        items.clear();
    }

    /*------------------------------------------------------------------------*/
    @Override
    public int getCount() {
        return items.size();
    }
    /*------------------------------------------------------------------------*/
    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv;
        long itemId;

        // Any exception from the list access or the database lookup returns the no-book row
        // instead of failing the whole widget.
        try {
            ItemRef item = items.get(position);
            itemId = item.itemId;

            BookDatabase db = BookDatabase.peekInstance();
            Object keys = db.getSortKeys(itemId);
            if(keys == null) { // no book in book db
                return new RemoteViews(context.getPackageName(), R.layout.reader_widget_item_no_book);
            }
        } catch (Throwable e) {
            AppUtils.logDebugException("widget getViewAt", e);
            return new RemoteViews(context.getPackageName(), R.layout.reader_widget_item_no_book);
        }

        LocalBook book = new LocalBook(itemId);
        rv = new RemoteViews(context.getPackageName(), R.layout.reader_widget_item);
        // The scaled cover fills readerWidgetItem. The host merges the fill-in intent into the
        // collection's pending intent template, so only the book id has to be carried here.
        Bitmap b = book.getScaledCover(context, false);
        rv.setImageViewBitmap(R.id.readerWidgetItem, b);

        Bundle extras = new Bundle();
        extras.putLong("com.torbeto.cclibrary.ReaderLaunchAppWidgetProvider.EXTRA_ITEM", itemId);

        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        rv.setOnClickFillInIntent(R.id.readerWidgetItem, fillInIntent);

        return rv;
    }
    /*------------------------------------------------------------------------*/
    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    /*------------------------------------------------------------------------*/
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /*------------------------------------------------------------------------*/
    @Override
    public long getItemId(int position) {
        return position;
    }
    /*------------------------------------------------------------------------*/
    @Override
    public boolean hasStableIds() {
        // Ids are positions and reported as stable, so the host may match views to items by
        // position across refreshes.
        return true;
    }
    /*------------------------------------------------------------------------*/
    @Override
    public void onDataSetChanged() {
        // Runs on a widget refresh. The list is cleared and refilled with the same cap, so removed
        // books drop out and new ones appear in the order AppSettings returns.
        ArrayList<Long> bookIds = AppSettings.getOpenedByReaderAppIds(context);
        items.clear();
        int n = 0;
        for(long id : bookIds) {
            n++;
            if(n > maxItems) {
                break;
            }
            items.add(new ItemRef(id));
        }
    }
}
