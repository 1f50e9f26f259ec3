/*
 * List widget provider that adds nothing to the views itself and names ReaderListWidgetService as
 * its widget class.
 */
package com.torbeto.cclibrary.Widgets;

import android.content.Context;
import android.widget.RemoteViews;

public class ReaderListWidgetProvider extends ReaderAppWidgetProvider {

    @Override
    protected Class<?> getWidgetClass() {
        return ReaderListWidgetService.class;
    }

    @Override
    protected void populateViews(Context context, RemoteViews rv) {
        // do nothing
    }


}
