/*
 * Restores the chosen sections of a backup zip on a background thread under a progress dialog that
 * cannot be cancelled. It reports the combined result to the listener's callback on the UI thread.
 * Unlike the backup, every selected section is attempted even after an earlier one fails.
 */
package com.torbeto.cclibrary.LocalData;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;

import java.util.zip.ZipFile;

class RestoreTask extends AsyncTask<Void, Void, Void> {

    final RestoreListener listener;
    final String backupPath;
    final boolean includeSettings;
    final boolean includeStorage;
    final boolean includeDatabase;
    boolean success=false;

    private ProgressDialog progressDialog;
    /**
     * Created in onPreExecute on the UI thread so that the background restore can post its toasts
     * through it.
     */
    private Handler handler;

    RestoreTask(RestoreListener l, String b, boolean appSet, boolean sto, boolean db) {
        listener=l;
        backupPath=b;
        includeSettings=appSet;
        includeStorage=sto;
        includeDatabase=db;
        progressDialog=AppUtils.createProgressDialog(l.context, "");
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            AppUtils.logAtLevelFormatted(12, "reading backup from %s", backupPath);
            ZipFile inputFile = new ZipFile(backupPath);
            try {

            success=true;
            // The first section assigns success and later ones AND into it, so one failure makes
            // the whole restore report false; for example, settings true, storage false and
            // database true give false.
            if(includeSettings) success=BackupRestore.restoreSharedPreferences(listener.context, handler, inputFile,
                    "App settings");
            if(includeStorage) success &= BackupRestore.restoreSharedPreferences(listener.context, handler, inputFile,
                    "storage_folder");
            if(includeDatabase) success &= BackupRestore.restoreDatabase(listener.context, inputFile);
            } finally {
                // The zip is closed whether or not a restore step throws; any exception, including
                // one from opening the file, is only logged.
                inputFile.close();
            }
            Thread.sleep(5);
        } catch(Throwable tx) {
            AppUtils.logDebugException("restore", tx);
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        handler=new Handler();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(listener.context.getString(R.string.restoringInProgress));
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        try{if(progressDialog.isShowing()) progressDialog.dismiss();}
        catch(Throwable tx){AppUtils.logDebugException("RestoreTask dialog went away", tx);}
        if(listener.callback!=null)
            listener.callback.onRestoreFinished(success);
    }
}
