/*
 * Book-list widget provider that adds nothing to the views itself and names
 * ReaderBooklistWidgetService as its widget class.
 */
package com.torbeto.cclibrary.Widgets;

import android.content.Context;
import android.widget.RemoteViews;

public class ReaderBooklistWidgetProvider extends ReaderAppWidgetProvider {
    @Override
    protected Class<?> getWidgetClass() {
        return ReaderBooklistWidgetService.class;
    }

    @Override
    protected void populateViews(Context context, RemoteViews rv) {
        // do nothing
    }
}
