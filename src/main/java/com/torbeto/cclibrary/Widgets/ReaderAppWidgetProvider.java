/*
 * Base provider shared by the reader home-screen widgets; each subclass names its
 * RemoteViewsService class and can fill in extra views. onUpdate binds each placed widget's
 * collection view to that service. It also applies the widget's stored background colour and sets
 * a broadcast template aimed back at the concrete provider class. A tapped row arrives in
 * onReceive with the read action and the item id from that row's fill-in intent, and the book is
 * opened in OpenBookActivity. An update broadcast also makes the manager reload the collection
 * data of every instance of this provider.
 */
package com.torbeto.cclibrary.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.LocalBook;
import com.torbeto.cclibrary.OpenBookActivity;

import java.util.LinkedHashMap;

public abstract class ReaderAppWidgetProvider extends AppWidgetProvider
{
    /**
     * The component of the remote adapter intent built in onUpdate; setRemoteAdapter needs it to
     * be a RemoteViewsService.
     */
    protected abstract Class<?> getWidgetClass();
    /**
     * Runs after the adapter, colour and empty view are set and before the click template, so
     * subclasses may override or add views.
     */
    protected abstract void populateViews(Context context, RemoteViews views);

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Called first so that AppWidgetProvider dispatches standard actions; an update broadcast
        // that carries widget ids reaches onUpdate here and then also gets the data-changed notice
        // below.
        super.onReceive(context, intent);
        AppUtils.logAtLevelFormatted(0, "%s OnReceive", getClass().getName());
        // Reads 0 when the intent has no item id.
        long itemId = intent.getLongExtra("com.torbeto.cclibrary.ReaderLaunchAppWidgetProvider.EXTRA_ITEM", 0);
        if (intent.getAction().equals("com.torbeto.cclibrary.ReaderLaunchAppWidgetProvider.read"))
        {
            try
            {
                LocalBook book = new LocalBook(itemId);
                Intent i = new Intent(context, OpenBookActivity.class);
                // The book's primary key travels under an extra name prefixed with the package
                // name.
                i.putExtra(context.getPackageName() + ".prikey", book.getPrimaryKey());
                i.setAction("android.intent.action.MAIN");
                // NEW_TASK is required because a broadcast receiver's context is not an Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
            catch (Throwable ex)
            {
                AppUtils.logDebugException("exception launching reader app", ex);
            }
        }
        else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
        {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisAppWidgetComponentName =
                    new ComponentName(context.getPackageName(), getClass().getName());
            // getClass() gives the concrete subclass, so only instances of the provider that
            // received the broadcast are refreshed.
            int[] appWidgetIds =
                    appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.readerWidgetView
            );
        }
    }

    /**
     * Default uses the initial layout declared in the widget's provider info; subclasses can
     * override it to choose per widget.
     */
    protected int getLayoutResId(AppWidgetManager appWidgetManager, int appWidgetId) {
        return appWidgetManager.getAppWidgetInfo(appWidgetId).initialLayout;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds)
    {
        for (int appWidgetId : appWidgetIds)
        {
            try
            {
                Intent intent = new Intent(context, getWidgetClass());
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Intent.filterEquals ignores extras, so encoding the widget id into the data URI
                // keeps each widget's adapter intent distinct; otherwise every instance would
                // share one factory.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                int layoutResId = getLayoutResId(appWidgetManager, appWidgetId);
                RemoteViews rv =
                        new RemoteViews(context.getPackageName(), layoutResId);
                rv.setRemoteAdapter(R.id.readerWidgetView, intent);
                // Maps widget id to a colour int; a widget with no entry gets 0, which as ARGB is
                // fully transparent.
                LinkedHashMap<Integer, Integer> bcis = AppSettings.getWidgetColorInfo(context);
                int bci;
                if (bcis.containsKey(appWidgetId)) {
                    bci = bcis.get(appWidgetId);
                }
                else
                {
                    bci = 0;
                }
                rv.setInt(R.id.readerWidgetView, "setBackgroundColor", bci);
                rv.setEmptyView(R.id.readerWidgetView, R.id.readerWidgetEmptyView);
                populateViews(context, rv);
                Intent intent2 = new Intent(context,
                        this.getClass());
                intent2.setAction("com.torbeto.cclibrary.ReaderLaunchAppWidgetProvider.read");
                intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                // Rows supply only a fill-in intent, so every tap becomes this broadcast to the
                // provider with the read action plus the row's item id.
                rv.setPendingIntentTemplate(R.id.readerWidgetView,
                        PendingIntent.getBroadcast(context, 0,
                        intent2, PendingIntent.FLAG_UPDATE_CURRENT));
                appWidgetManager.updateAppWidget(appWidgetId, rv);
            }
            catch (Throwable ex)
            {
                // A failure for one widget is logged, and the loop goes on with the next id.
                AppUtils.logDebugException("exception in ReaderWidgetProvider", ex);
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
