/*
 * Answers each widget view request with a new StackRemoteViewsFactory, built with the application
 * context and the request intent.
 */
package com.torbeto.cclibrary.Widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.torbeto.cclibrary.CCApplication;

public class ReaderStackWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackRemoteViewsFactory(CCApplication.getAppContext(), intent);
    }
}
