/*
 * Supplies the stack widget's items by reusing WidgetItemsFactory unchanged, passing it 6.
 */
package com.torbeto.cclibrary.Widgets;

import android.content.Context;
import android.content.Intent;

public class StackRemoteViewsFactory extends WidgetItemsFactory
{
    public StackRemoteViewsFactory(Context context, Intent intent) {
        super(context, intent, 6);
    }
}
