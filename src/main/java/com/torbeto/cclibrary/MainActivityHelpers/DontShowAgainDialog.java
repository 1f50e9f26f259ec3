package com.torbeto.cclibrary.MainActivityHelpers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.util.LinkedHashMap;

/**
 * Dialogs the user can silence permanently by ticking a checkbox before pressing the positive
 * button.
 */
public class DontShowAgainDialog {

    /** Shows a dialog with a title, a message and a checkbox 'Do not show again'.
     * @param context activity context.
     * @param titleRes string resource containing the dialog title.
     * @param messageRes string resource containing the dialog message.
     * @param prefKey key under which the checkbox status is checked and, if necessary, stored.
     * @param callback runnable to be executed when the positive button is pushed or if prefKey is already stored.
     * */
    public void showDontShowAgain(final Context context, int titleRes, int messageRes, String prefKey,
            final Runnable callback) {
        showDontShowAgainWithHelp(context, titleRes, messageRes, prefKey, null, callback, null);
    }

    /** Shows a dialog with a title, a message and a checkbox 'Do not show again'.
     * @param context activity context.
     * @param titleRes string resource containing the dialog title.
     * @param messageRes string resource containing the dialog message.
     * @param prefKey key under which the checkbox status is checked and, if necessary, stored.
     * @param helpUrl URL of topic that the help button will open.
     * @param okBack runnable to be executed when the positive button is pushed or if prefKey is already stored.
     * @param cancelBack runnable to be executed if the cancel button is pushed.
     * */
    public void showDontShowAgainWithHelp(final Context context, int titleRes, int messageRes, String prefKey, final String helpUrl,
            final Runnable okBack, final Runnable cancelBack) {
        // Uses the FAQ label for the help button, Next for the positive button and the platform
        // Cancel for the negative button.
        showDontShowAgainCore(context, titleRes, context.getString(messageRes), prefKey, R.string.faq, helpUrl, R.string.next, okBack, android.R.string.cancel, cancelBack);
    }

    /** Shows a dialog with a title, a message and a checkbox 'Do not show again'.
     * @param context activity context.
     * @param titleRes string resource containing the dialog title.
     * @param messageRes string resource containing the dialog message.
     * @param prefKey key under which the checkbox status is checked and, if necessary, stored.
     * @param neutralRes neutral button label, used only when helpUrl is not null.
     * @param helpUrl URL to be displayed when the neutral button is pushed, null for no neutral button.
     * @param positiveRes positive button label, 0 for no positive button.
     * @param okBack runnable to be executed when the positive button is pushed or if prefKey is already stored.
     * @param negativeRes negative button label, 0 for no negative button.
     * @param cancelBack runnable to be executed if the cancel button is pushed.
     * */
    public void showDontShowAgainWithButtons(final Context context, int titleRes, int messageRes, String prefKey, int neutralRes, final String helpUrl,
            int positiveRes, final Runnable okBack, int negativeRes, final Runnable cancelBack) {

        showDontShowAgainCore(context, titleRes, context.getString(messageRes), prefKey, neutralRes, helpUrl,
                positiveRes, okBack, negativeRes, cancelBack);

    }

    /** Shows a dialog with a title, a message and a checkbox 'Do not show again'.
     * @param context activity context.
     * @param titleRes string resource containing the dialog title.
     * @param message message for the dialog.
     * @param prefKey key under which the checkbox status is checked and, if necessary, stored.
     * @param neutralRes neutral button label, used only when helpUrl is not null.
     * @param helpUrl URL to be displayed when the neutral button is pushed, null for no neutral button.
     * @param positiveRes positive button label, 0 for no positive button.
     * @param okBack runnable to be executed when the positive button is pushed or if prefKey is already stored.
     * @param negativeRes negative button label, 0 for no negative button.
     * @param cancelBack runnable to be executed if the cancel button is pushed.
     * */
    public void showDontShowAgainCore(final Context context, int titleRes,
            String message, final String prefKey,
            int neutralRes, final String helpUrl,
            int positiveRes, final Runnable okBack,
            int negativeRes, final Runnable cancelBack) {

        // A key present in this map marks the dialog as silenced. Only presence is checked, never
        // the Boolean.
        LinkedHashMap<String,Boolean> dontShowAgain = AppSettings.getStackWidgetWrap(context);
        // When silenced, okBack runs at once on the caller's thread and cancelBack never runs.
        if (dontShowAgain.containsKey(prefKey)) {
            //Don't show this dialog, go directly to callback
            if (okBack != null) {
                okBack.run();
            }
            return;
        }
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
        builder.setTitle(titleRes);

        LayoutInflater factory = LayoutInflater.from(context);
        View itemView = factory.inflate(R.layout.dont_show_again_dialog_content, null);
        ((TextView)itemView.findViewById(R.id.dontShowAgainMessageText)).setText(message);

        final CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.dontShowAgainCheckbox);
        AppUtils.setSwitchTextColor(context, checkBox);
        builder.setView(itemView);

        // A resource id of 0 omits the button.
        if (positiveRes > 0 ) {
            builder.setPositiveButton(positiveRes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button records the choice. Cancelling with the box ticked
                    // still shows the dialog next time.
                    if (checkBox.isChecked()) {
                        // Re-read at click time, so keys stored by other dialogs while this one
                        // was open are kept.
                        LinkedHashMap<String,Boolean> dontShowAgain = AppSettings.getStackWidgetWrap(context);
                        dontShowAgain.put(prefKey, true);
                        AppSettings.setStackWidgetWrap(context, dontShowAgain);
                    }

                    if (okBack != null) {
                        //Go directly to callback
                        okBack.run();
                    }
                }});
        }
        
        if (negativeRes > 0 ) {
            builder.setNegativeButton(negativeRes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (cancelBack != null) {
                        //Go directly to callback
                        cancelBack.run();
                    }
                }});
        }

        // The click handler is attached in onShow instead. A builder listener would dismiss the
        // dialog, while a listener on the Button leaves it open after the help page is launched.
        if (helpUrl != null) {
            builder.setNeutralButton(neutralRes, null);
        }

        final AlertDialog dialog = builder.create();
        // Back and outside touches do nothing, so the dialog only closes through its buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (helpUrl != null) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // getButton returns the button only once the dialog is shown, hence this is
                    // done in onShow.
                    Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    neutralButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            // A malformed URL or no app to view it shows a toast and leaves the
                            // dialog open.
                            try {
                                Uri uri = Uri.parse(helpUrl);
                                Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(myIntent);
                            } catch (Throwable t) {
                                Toast.makeText(context, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        }
        // If showing fails, neither callback runs.
        try {
            dialog.show();
        } catch (Throwable t) {
            // failures to show the dialog are ignored
        }
    }
}
