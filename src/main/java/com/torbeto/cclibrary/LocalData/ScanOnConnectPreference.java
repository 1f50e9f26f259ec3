/*
 * Shows and toggles the scan-on-connect setting through AppSettings rather than through the
 * checkbox preference's own stored value.
 */
package com.torbeto.cclibrary.LocalData;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import com.torbeto.cclibrary.AppUtils;

public class ScanOnConnectPreference extends CheckBoxPreference {

    private CheckBox checkBox;

    public ScanOnConnectPreference(Context context) {
        super(context);
    }

    public ScanOnConnectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScanOnConnectPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Each bind refreshes the box from AppSettings and treats a null setting as unchecked.
        checkBox=(CheckBox)view.findViewById(android.R.id.checkbox);
        AppUtils.setSwitchTextColor(getContext(), checkBox);
        if(checkBox!=null) {
            Boolean isChecked = AppSettings.getScanOnConnect(getContext());
            checkBox.setChecked(isChecked!=null && isChecked);
        }
    }

    /**
     * Flips the box and the stored setting together; checkBox is only set once onBindView has run.
     */
    @Override
    protected void onClick() {
        boolean b = checkBox.isChecked();
        if(b) {
            checkBox.setChecked(false);
            AppSettings.setScanOnConnect(getContext(), false);
        } else {
            checkBox.setChecked(true);
            AppSettings.setScanOnConnect(getContext(), true);
        }
    }

    /**
     * Empty so the base class does not apply its own persisted or default checked state, which
     * leaves AppSettings as the only source.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    }

}
