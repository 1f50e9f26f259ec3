/*
 * Configures the grid widget with the shared screen: 4 covers by default, an accepted range of 3
 * to 12, and a refresh through ReaderGridWidgetProvider.
 */
package com.torbeto.cclibrary.Widgets;

public class ReaderGridWidgetConfigActivity extends WidgetConfigActivity {
    @Override
    protected ReaderAppWidgetProvider createProvider() {
        return new ReaderGridWidgetProvider();
    }

    @Override
    protected int getDefaultCount() {
        return  4;
    }

    @Override
    protected int getMinCount() {
        return  3;
    }

    @Override
    protected int getMaxCount() {
        return  Math.min(12, 50);
    }
}
