/*
 * Supplies the grid widget's items by reusing WidgetItemsFactory unchanged, passing it 10.
 */
package com.torbeto.cclibrary.Widgets;

import android.content.Context;
import android.content.Intent;

public class GridRemoteViewsFactory extends WidgetItemsFactory
{
    public GridRemoteViewsFactory(Context context, Intent intent) {
        super(context, intent, 10);
    }
}
