/*
 * Stack widget provider that picks a plain or a looping stack layout for each widget id, and sets
 * the stack back to its first child when views are populated.
 */
package com.torbeto.cclibrary.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.util.LinkedHashMap;

public class ReaderStackWidgetProvider extends ReaderAppWidgetProvider {

    @Override
    protected Class<?> getWidgetClass() {
        return ReaderStackWidgetService.class;
    }

    @Override
    protected void populateViews(Context context, RemoteViews rv) {
        rv.setDisplayedChild(R.id.readerWidgetView, 0);
    }

    @Override
    protected int getLayoutResId(AppWidgetManager appWidgetManager, int appWidgetId) {
        int resId = R.layout.reader_stack_widget_layout;
        // The loop flag comes from the same per-widget map the config screen writes. A widget with
        // no entry in it gets the plain layout.
        LinkedHashMap<Integer, Boolean> dialogFlags = AppSettings.getDialogsNotToShow(CCApplication.getAppContext());
        boolean loop = false;
        if(dialogFlags.containsKey(appWidgetId)) {
            loop = dialogFlags.get(appWidgetId);
        }
        if(loop) {
            resId = R.layout.reader_stack_widget_loop_layout;
        }
        return resId;
    }
}
