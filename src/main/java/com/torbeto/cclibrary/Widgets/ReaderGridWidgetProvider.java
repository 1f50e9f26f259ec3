/*
 * Draws the grid widget directly in onUpdate instead of through a RemoteViews service. For each
 * widget id it reads the saved cover count and background color from AppSettings, fills numbered
 * image slots with covers of books the reader app opened, and publishes the views. Each cover gets
 * a broadcast PendingIntent back to this provider that carries the widget id and the book's key.
 * Slots past the end of the book list but within the first three show numbered empty-state
 * drawables, and later slots stay as the layout defines them.
 */
package com.torbeto.cclibrary.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.LocalBook;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ReaderGridWidgetProvider extends ReaderAppWidgetProvider {
    @Override
    protected Class<?> getWidgetClass() {
        return null;
    }

    @Override
    protected void populateViews(Context context, RemoteViews rv) {
        // do nothing
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        LinkedHashMap<Integer, Integer> widgetCount = AppSettings.getWidgetCountInfo(context);
        for(int appWidgetId : appWidgetIds) {
            int maxItems;
            if(widgetCount.containsKey(appWidgetId)) {
                maxItems = widgetCount.get(appWidgetId);
            } else {
                // A widget with no saved count falls back to 4, the same as the grid config
                // default.
                maxItems = 4;
            }
            try {
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.reader_grid_widget_layout);
                LinkedHashMap<Integer, Integer> widgetColors = AppSettings.getWidgetColorInfo(context);
                // When no color is saved for this widget, 0 is used, which is fully transparent.
                int color = 0;
                if(widgetColors.containsKey(appWidgetId)) {
                    color = widgetColors.get(appWidgetId);
                }
                rv.setInt(R.id.readerWidgetView, "setBackgroundColor", color);
                ArrayList<Long> bookIds = AppSettings.getOpenedByReaderAppIds(context);
                for(int i=0; i< maxItems; i++) {
                    try {
                        // Slot ids are resolved by name, readerGridImage1 for i = 0 and so on. The
                        // layout therefore needs one such id for each slot the count can reach, up
                        // to 12.
                        int resId = context.getResources().getIdentifier("readerGridImage" + (i + 1), "id", context.getPackageName());
                        if(i < bookIds.size()) {
                            long bookId = bookIds.get(i);
                            rv.setViewVisibility(resId, View.VISIBLE);
                            LocalBook book = new LocalBook(bookId);
                            Bitmap b = book.getSquareCover(context, false);
                            rv.setImageViewBitmap(resId, b);

                            // The intent targets this provider's own class, so a tap comes back
                            // here as a broadcast with the read action.
                            Intent readerIntent = new Intent(context, this.getClass());
                            readerIntent.setAction("com.torbeto.cclibrary.ReaderLaunchAppWidgetProvider.read");
                            readerIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            readerIntent.putExtra("com.torbeto.cclibrary.ReaderLaunchAppWidgetProvider.EXTRA_ITEM", book.getPrimaryKey());
                            // Using the intent's own URI, extras included, as its data makes each
                            // slot's intent distinct. Without this, FLAG_UPDATE_CURRENT with
                            // request code 0 would let one slot's PendingIntent replace another's.
                            readerIntent.setData(Uri.parse(readerIntent.toUri(Intent.URI_INTENT_SCHEME)));
                            PendingIntent readerPendingIntent = PendingIntent.getBroadcast(context, 0, readerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            rv.setOnClickPendingIntent(resId, readerPendingIntent);
                        } else if (i < 3) {
                                rv.setViewVisibility(resId, View.VISIBLE);
                                rv.setImageViewResource(resId,
                                        context.getResources().getIdentifier("reader_widget_grid_view_empty_" + (i + 1), "drawable", context.getPackageName()));
                        }
                    } catch(Throwable e) {
                        AppUtils.logDebugException("exception", e);
                        // stop filling items and publish what was set so far
                        break;
                    }
                }
                appWidgetManager.updateAppWidget(appWidgetId, rv);
            }
            catch(Throwable e) {
                // A failure while building one widget's views skips only that widget, and the loop
                // goes on with the next id.
                AppUtils.logDebugException("exception in ReaderWidgetProvider", e);
            }
        }
    }
}
