/*
 * Configures the list widget with the shared screen: 10 covers by default, an accepted range of 3
 * to 50, and a refresh through ReaderListWidgetProvider.
 */
package com.torbeto.cclibrary.Widgets;

public class ReaderListWidgetConfigActivity extends WidgetConfigActivity {
    @Override
    protected ReaderAppWidgetProvider createProvider() {
        return new ReaderListWidgetProvider();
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
}
