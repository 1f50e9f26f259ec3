/*
 * Answers each widget view request with a new GridRemoteViewsFactory, built with the application
 * context and the request intent.
 */
package com.torbeto.cclibrary.Widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.torbeto.cclibrary.CCApplication;

public class ReaderListWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new GridRemoteViewsFactory(CCApplication.getAppContext(), intent);
    }
}
