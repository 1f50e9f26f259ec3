/*
 * Answers each widget view request with a new BookListRemoteViewsFactory, built with the
 * application context and the request intent.
 */
package com.torbeto.cclibrary.Widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.torbeto.cclibrary.CCApplication;

public class ReaderBooklistWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new BookListRemoteViewsFactory(CCApplication.getAppContext(), intent);
    }
}
