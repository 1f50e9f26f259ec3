/*
 * Configures the stack widget: 6 covers by default, an accepted range of 3 to 20, and a loop
 * checkbox that only this type shows. The checkbox state is saved per widget id in the AppSettings
 * map that ReaderStackWidgetProvider reads to choose its layout.
 */
package com.torbeto.cclibrary.Widgets;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.util.LinkedHashMap;

public class ReaderStackWidgetConfigActivity extends WidgetConfigActivity {
    @Override
    protected ReaderAppWidgetProvider createProvider() {
        return new ReaderStackWidgetProvider();
    }

    @Override
    protected int getDefaultCount() {
        return  6;
    }

    @Override
    protected int getMinCount() {
        return  3;
    }

    @Override
    protected int getMaxCount() {
        return  Math.min(20, 50);
    }

    @Override
    protected void onConfigLoaded(int widgetId) {
        LinearLayout layout = findViewById(R.id.readerStackViewLoopLayout);
        layout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onConfigSaved(int widgetId) {
        CheckBox checkBox = findViewById(R.id.readerStackWidgetLoopBox);
        LinkedHashMap<Integer, Boolean> dialogOptions = AppSettings.getDialogsNotToShow(this);
        // The base class calls this before the provider's onUpdate, so the new loop flag already
        // decides the layout of the first refresh.
        dialogOptions.put(widgetId, checkBox.isChecked());
        AppSettings.setDialogsNotToShow(this, dialogOptions);
    }
}
