/*
 * Asks every reader widget type to refresh by sending an update broadcast to each of the four
 * provider classes in turn.
 */
package com.torbeto.cclibrary.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class WidgetUpdater
{
    public static void updateAllWidgets(Context context)
    {
        sendUpdateBroadcast(context, ReaderListWidgetProvider.class);
        sendUpdateBroadcast(context, ReaderStackWidgetProvider.class);
        sendUpdateBroadcast(context, ReaderGridWidgetProvider.class);
        sendUpdateBroadcast(context, ReaderBooklistWidgetProvider.class);
    }

    private static void sendUpdateBroadcast(Context context, Class<?> widgetClass)
    {
        // The explicit component means only that provider's receiver gets the broadcast.
        Intent intent = new Intent(context, widgetClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The ids of all placed instances go in the extra; AppWidgetProvider.onReceive passes them
        // to onUpdate, and ReaderAppWidgetProvider then also notifies that their collection data
        // changed.
        int[] ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, widgetClass));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }
}
