/*
 * Shared configuration screen for the reader widgets. It reads the widget id from the launching
 * intent, lets the user enter a cover count and pick a background color, and on OK stores both per
 * widget id in AppSettings before the subclass's provider redraws that widget. The result is set
 * to cancelled first and only becomes OK after a successful save, so leaving early or any failure
 * tells the host the widget was not configured. Subclasses supply the count limits, the default
 * and the provider. They may also adjust the screen in onConfigLoaded and save extra options in
 * onConfigSaved.
 */
package com.torbeto.cclibrary.Widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.MainActivityHelpers.AmbilWarnaDialog;

import java.util.LinkedHashMap;

public abstract class WidgetConfigActivity extends Activity {

    /**
     * Id of the widget being configured, taken from the launching intent's extras. It is
     * INVALID_APPWIDGET_ID when the extras exist but lack it.
     */
    private int widgetId;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView, because a theme set after inflation would not affect
        // views already created.
        AppUtils.applyTheme(this);
        AppUtils.applyLocale(this);
        AppUtils.applyOrientation(this);

        setContentView(R.layout.reader_widget_config_activity_layout);
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Cancelled is the default result, so leaving by back or by the cancel button tells the
        // host not to add the widget.
        setResult(RESULT_CANCELED, resultValue);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_CANCELED, resultValue);
            final EditText countField = findViewById(R.id.readerGridWidgetCount);
            // Prefilled with the subclass default and fully selected, so typing replaces it.
            countField.setText(Integer.toString(getDefaultCount()));
            countField.selectAll();

            Button okButton = findViewById(R.id.readerGridWidgetOk);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Input that is not a number throws and is caught below, and the screen
                        // stays open. Out-of-range values only show a toast and
                        // keep the screen open.
                        int value = Integer.parseInt(countField.getText().toString());
                        // Both bounds are inclusive. For the grid widget, 3 and 12 pass, while 2
                        // and 13 show the toast.
                        if((value < getMinCount()) || (value > getMaxCount())) {
                            Toast.makeText(getApplicationContext(), AppUtils.formatString(
                                    getString(R.string.widgetCoverCountToast), getMinCount(), getMaxCount()),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The whole map is read, updated for this id and written back, so the
                        // counts of other widgets are kept.
                        LinkedHashMap<Integer, Integer> map = AppSettings.getWidgetCountInfo(getApplicationContext());
                        map.put(widgetId, value);
                        AppSettings.setWidgetCountInfo(getApplicationContext(), map);

                        // Subclass options are saved before the refresh below, so the provider
                        // already reads them.
                        onConfigSaved(widgetId);

                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                        int [] appWidgetIds = new int [] {widgetId};

                        // A new provider instance is called directly instead of through a
                        // broadcast, so only this widget id is redrawn.
                        ReaderAppWidgetProvider readerWidget = createProvider();
                        readerWidget.onUpdate(getApplicationContext(), appWidgetManager, appWidgetIds);
                    } catch (Throwable e) {
                        AppUtils.logDebugException("readerGrid", e);
                        // Any failure while saving or refreshing skips the OK result and leaves
                        // the screen open.
                        return;
                    }
                    Intent result = new Intent();
                    result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    // Only this path sets OK, which the host needs before it adds the widget.
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
            });
            final View v = findViewById(R.id.readerWidgetBackgroundColorValue);
            // The swatch starts at 0, transparent, which is also the color
            // ReaderGridWidgetProvider uses when none is saved.
            v.setBackgroundColor(0);
            // The color picker is built once and reopened by the button. Choosing OK in it saves
            // the color at once, whether or not the count is confirmed later.
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, 0, true, new AmbilWarnaDialog.ColorPickListener() {
                @Override
                public void onCancel(AmbilWarnaDialog dialog) {

                }

                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    v.setBackgroundColor(color);
                    LinkedHashMap<Integer, Integer> map = AppSettings.getWidgetColorInfo(getApplicationContext());
                    map.put(widgetId, color);
                    AppSettings.setWidgetColorInfo(getApplicationContext(), map);
                }
            });
            Button bg = findViewById(R.id.readerWidgetChooseBackgroundColorButton);
            bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.show();
                }
            });

            Button cancelButton = findViewById(R.id.readerGridWidgetCancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Called last, after every default view is set up, so subclasses can show or hide
            // parts of the screen.
            onConfigLoaded(widgetId);
        } else {
            // Without extras there is no widget id, so the screen closes with the cancelled
            // result.
            finish();
        }
    }

    protected abstract int getMaxCount();

    protected abstract int getDefaultCount();

    protected abstract int getMinCount();

    protected abstract ReaderAppWidgetProvider createProvider();

    protected void onConfigLoaded(int widgetId) {

    }

    protected void onConfigSaved(int widgetId) {

    }
}
