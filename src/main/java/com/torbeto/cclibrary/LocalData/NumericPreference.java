/*
 * Edits an integer preference through a dialog whose layout supplies its own number field, and
 * stores the value with putInt under the preference key instead of as a string. The dialog shows
 * the stored value, or a per-key default from AppSettings, fully selected. On confirmation the
 * text is parsed and committed.
 */
package com.torbeto.cclibrary.LocalData;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torbeto.ccdemo.R;

public class NumericPreference extends EditTextPreference {

    private EditText editText;

    public NumericPreference(Context context) {
        super(context);
        setDialogLayoutResource(R.layout.dialog_preference_numeric);
    }

    public NumericPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_preference_numeric);
    }

    public NumericPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDialogLayoutResource(R.layout.dialog_preference_numeric);
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();
        // Keeps the layout's own field; the one returned by getEditText is only added, hidden, in
        // onBindDialogView.
        editText=(EditText)view.findViewById(R.id.editText);
        return view;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The platform's dialog asks its own EditText for the keyboard, so it must be in the view, hidden.
        getEditText().setVisibility(View.GONE);
        ((ViewGroup) view).addView(getEditText());
        // Read as an int because onDialogClosed stores the value with putInt under the same key.
        int current = getSharedPreferences().getInt(getKey(), getDefaultIntValue());
        editText.setText(Integer.toString(current));
        editText.selectAll();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if(positiveResult)  {
            // store new value
            String s = editText.getText().toString();
            // Empty input stores 0; text that does not parse, such as "12a" or a number beyond the
            // int range, stores the key's default instead.
            if(s.length()==0) s="0";
            int v=0;
            try{v=Integer.parseInt(s);}
            catch(NumberFormatException e) {v=getDefaultIntValue();}
            getSharedPreferences().edit().putInt(getKey(), v).commit();
        }
    }

    /**
     * Left empty so the base class neither reads nor saves a string value for this key, which
     * holds an int.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

    }

    /**
     * Maps the known size, news-age and letter-count keys to their AppSettings values; any other
     * key gives 0.
     */
    private int getDefaultIntValue() {
        String key = getKey();
        Context ctx = getContext();
        if(key.equals(ctx.getString(R.string.pref_sizeBoldLine))) return AppSettings.getTextSize(getContext(), 0);
        else if(key.equals(ctx.getString(R.string.pref_sizeNormalLine))) return AppSettings.getTextSize(getContext(), 1);
        else if(key.equals(ctx.getString(R.string.pref_sizeBookDetails))) return AppSettings.getTextSize(getContext(), 2);
        else if(key.equals(ctx.getString(R.string.pref_deleteNewsOlderThanDays))) return AppSettings.getDeleteNewsOlderThanDays(getContext());
        else if(key.equals(ctx.getString(R.string.pref_cloudShowFirstLettersCount))) return AppSettings.getCloudShowFirstLettersCount(getContext());
        return 0;
    }
}
