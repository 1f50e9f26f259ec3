/*
 * Configures the book-list widget with the shared screen from WidgetConfigActivity: 10 covers by
 * default, an accepted range of 3 to 50, and ReaderBooklistWidgetProvider to redraw the widget on
 * save.
 */
package com.torbeto.cclibrary.Widgets;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbeto.ccdemo.R;

public class ReaderBooklistWidgetConfigActivity extends WidgetConfigActivity {
    @Override
    protected ReaderAppWidgetProvider createProvider() {
        return new ReaderBooklistWidgetProvider();
    }

    @Override
    protected int getDefaultCount() {
        return  10;
    }

    @Override
    protected int getMinCount() {
        return  3;
    }

    @Override
    protected int getMaxCount() {
        return  Math.min(50, 50);
    }

    @Override
    protected void onConfigLoaded(int widgetId) {
        // Runs after the base screen is built and hides both background color controls for this
        // widget type.
        LinearLayout l = findViewById(R.id.readerWidgetColorLayout);
        l.setVisibility(View.GONE);
        TextView tv = findViewById(R.id.readerWidgetColorLayoutDefault);
        tv.setVisibility(View.GONE);
    }
}
