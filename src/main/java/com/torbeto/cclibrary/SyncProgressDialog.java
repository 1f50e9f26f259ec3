/*
 * Shows a non-cancellable two-bar progress dialog while syncing. The create methods return
 * Runnables that touch Android views and so must run on the UI thread: the progress runnable
 * builds the dialog if needed and sets titles and maxima, the send runnable shows an indeterminate
 * dialog with the second bar hidden, and the update runnable only moves the bars and title. The
 * update runnable needs the views set up by one of the other two first. dismiss hides the dialog,
 * while views and prefix stay in the fields between runs.
 */
package com.torbeto.cclibrary;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbeto.ccdemo.R;

public class SyncProgressDialog {
    private AlertDialog dialog;
    private ProgressBar primaryBar;
    private ProgressBar secondaryBar;
    private TextView primaryTitle;
    private TextView secondaryTitle;
    /**
     * Sending or receiving label set by the progress runnable and placed before each book title.
     */
    private String prefix;

    public Runnable createProgressRunnable(final Context context, final int currentPrimaryValue, final int maxPrimaryValue, final int maxSecondaryValue, final String bookTitle, final boolean sending) {
        return new Runnable() {
            @Override
            public void run() {
                String primTitle;
                // A dismissed dialog gets rebuilt with fresh views rather than shown again.
                if (dialog == null || !dialog.isShowing())
                    createDialog(context);
                if (sending) {
                    primTitle = context.getString(R.string.sendingBookInformationToCalibre);
                    prefix = context.getString(R.string.sending);
                } else {
                    primTitle = context.getString(R.string.receivingBooksFromCalibre);
                    prefix = context.getString(R.string.receiving);
                }
                primaryTitle.setText(primTitle);
                setIndeterminate(false);
                setBarsVisible(true);

                // Max is set before progress so the new value isn't clamped to an old max; the
                // second bar is zeroed before its max changes for the same reason.
                primaryBar.setMax(maxPrimaryValue);
                primaryBar.setProgress(currentPrimaryValue);

                secondaryBar.setProgress(0);
                secondaryBar.setMax(maxSecondaryValue);

                try {
                    if (!dialog.isShowing())
                        dialog.show();
                } catch (Throwable e) {
                    AppUtils.logDebugException("Exception trying to show receiveDialog", e);
                }

                setSecondaryTitle(bookTitle);
            }
        };
    }

    public Runnable createSendRunnable(final Context context) {
        return new Runnable() {
            @Override
            public void run() {
                // An already showing dialog, such as one from the progress runnable, is left
                // unchanged.
                if (dialog != null && dialog.isShowing())
                    return;  // no need to do anything - its on now
                createDialog(context);
                primaryTitle.setText(R.string.sendingBookToCalibre);
                setIndeterminate(true);
                setBarsVisible(false);
                try {
                    dialog.show();
                } catch (Throwable e) {
                    AppUtils.logDebugException("Exception trying to show sendDialog", e);
                }
            }
        };
    }

    public Runnable createUpdateRunnable(final String bookTitle, final int primaryValue, final int secondaryValue) {
        return new Runnable() {
            @Override
            public void run() {
                setSecondaryTitle(bookTitle);
                // A value of 0 or less leaves the first bar where it is, so callers can move only
                // the second bar.
                if (primaryValue > 0)
                    primaryBar.setProgress(primaryValue);
                secondaryBar.setProgress(secondaryValue);
            }
        };
    }

    private void setSecondaryTitle(String bookTitle) {
        if (bookTitle != null) {
            secondaryTitle.setText(prefix + " \"" + bookTitle + "\":");
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    private void createDialog(Context context) {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
        View mview = LayoutInflater.from(context).inflate(R.layout.multi_bar_dialog, null);
        builder.setView(mview);
        builder.create();
        primaryBar = (ProgressBar)mview.findViewById(R.id.mbdPrimaryBar);
        secondaryBar = (ProgressBar)mview.findViewById(R.id.mbdSecondaryBar);
        primaryTitle = (TextView)mview.findViewById(R.id.mbdPrimaryTitle);
        secondaryTitle = (TextView)mview.findViewById(R.id.mbdSecondaryTitle);
        dialog = builder.create();
        dialog.setTitle(R.string.syncingWithCalibre);
        // Not cancellable, so only dismiss closes it.
        dialog.setCancelable(false);
    }

    public void setIndeterminate(boolean value) {
        primaryBar.setIndeterminate(value);
        secondaryBar.setIndeterminate(value);
    }

    public void setBarsVisible(boolean value) {
        // INVISIBLE keeps the space in the layout so the dialog doesn't change size; the first bar
        // and title stay visible.
        int vis = value ? View.VISIBLE : View.INVISIBLE;
        secondaryBar.setVisibility(vis);
        secondaryTitle.setVisibility(vis);
    }
}
