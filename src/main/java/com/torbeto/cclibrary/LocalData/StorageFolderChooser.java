package com.torbeto.cclibrary.LocalData;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.LocalData.book.FileOpResult;

import java.util.ArrayList;

/**
 * Stores a new storage folder for one book format (or the default folder, for the extension
 * "extension_not_specified") and moves the books there, in the background. Books that could not
 * be moved are listed to the user afterwards.
 */
public class StorageFolderChooser {

    private final Activity activity;
    private final String extension;

    public StorageFolderChooser(Activity activity, String extension) {
        this.activity = activity;
        this.extension = extension;
    }

    /**
     * Save the folder and move the books.
     *
     * @param path the real path of the chosen folder
     * @param tree the tree URI the folder was chosen as
     * @param done run on the UI thread when the move has finished
     */
    public void moveBooks(final String path, final Uri tree, final Runnable done) {
        final ProgressDialog progressDialog = AppUtils.createProgressDialog(activity, "");
        progressDialog.setMessage(activity.getString(R.string.movingBooksToNewFolder));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        new AsyncTask<Void, Void, ArrayList<FileOpResult>>() {
            @Override
            protected ArrayList<FileOpResult> doInBackground(Void... params) {
                try {
                    return FileManager.saveStorageFolder(activity, extension, path, tree);
                } catch (Throwable tx) {
                    AppUtils.logDebugException("moveBooks", tx);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ArrayList<FileOpResult> errors) {
                try {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Throwable tx) {
                    AppUtils.logDebugException("moveBooks dialog went away", tx);
                }
                // the first two entries name the old and the new folder; the problems follow
                if (errors != null && errors.size() > 2) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 2; i < errors.size(); i++) {
                        FileOpResult r = errors.get(i);
                        sb.append(r.getDetail()).append(": ").append(r.describe()).append('\n');
                    }
                    AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activity);
                    builder.setTitle(R.string.booksNotMovedTitle);
                    builder.setMessage(sb.toString());
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
                if (done != null)
                    done.run();
            }
        }.execute();
    }
}
