/*
 * Writes the chosen backup sections into one zip file on a background thread while a progress
 * dialog that cannot be cancelled is shown. When it finishes, it reports the result to the
 * listener's callback on the UI thread. App settings, storage folder settings and the book
 * database are written in that order, and each is written only if the step before it succeeded.
 */
package com.torbeto.cclibrary.LocalData;

import android.app.ProgressDialog;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class BackupTask extends AsyncTask<Void, Void, Void> {

    final BackupSaveListener listener;
    final String backupPath;
    final boolean includeSettings;
    final boolean includeStorage;
    final boolean includeDatabase;
    /**
     * Set on the background thread and read in onPostExecute; it stays false if the output file
     * cannot be created.
     */
    boolean success=false;

    private ProgressDialog progressDialog;

    BackupTask(BackupSaveListener l, String b, boolean appSet, boolean sto, boolean db) {
        listener=l;
        backupPath=b;
        includeSettings=appSet;
        includeStorage=sto;
        includeDatabase=db;
        progressDialog=AppUtils.createProgressDialog(l.context, "");
    }

    @Override
    protected Void doInBackground(Void... params) {
        FileOutputStream outFile = null;
        ZipOutputStream zipped = null;
        try {
            AppUtils.logAtLevelFormatted(12, "writing backup to %s", backupPath);
            outFile = new FileOutputStream(new File(backupPath));
            // The placeholder entry written next means the zip always has at least one entry,
            // because ZipOutputStream refuses to close an empty archive, for example when no
            // section is selected.
            zipped = new ZipOutputStream(new BufferedOutputStream(outFile));

            // write dummy entry
            zipped.putNextEntry(new ZipEntry("EmptyEntry"));
            zipped.closeEntry();

            // Once a section fails, the later sections are skipped and the backup reports failure.
            success = true;
            if(includeSettings) success = BackupRestore.writeSharedPreferencesEntry(listener.context, zipped, "App settings");

            if(includeStorage && success)
                success = BackupRestore.writeSharedPreferencesEntry(listener.context, zipped, "storage_folder");

            if(includeDatabase && success) {
                success = BackupRestore.saveDatabase(listener.context, zipped);
            }

            zipped.close();
            // Lets the media scanner index the new file; a failure here is only logged and does
            // not change the result.
            try{MediaScannerConnection.scanFile(listener.context, new String [] {backupPath}, null, null);}
            catch(Throwable tx){AppUtils.logDebugException("Mediascanner tossed exception", tx);}
        } catch(Throwable tx) {
            AppUtils.logDebugException("backup", tx);
            success=false;
        } finally {
            // Closes again in case an exception skipped the close above; closing a stream that is
            // already closed does nothing.
            try{if(zipped!=null) zipped.close();}
            catch(Throwable tx){AppUtils.logDebugException("backup close", tx);}
            try{if(outFile!=null) outFile.close();}
            catch(Throwable tx){AppUtils.logDebugException("backup close", tx);}
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(listener.context.getString(R.string.backupInProgress));
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // The dismissal is guarded because the dialog's window may already be gone; the callback
        // is called either way.
        try{if(progressDialog.isShowing()) progressDialog.dismiss();}
        catch(Throwable tx){AppUtils.logDebugException("RestoreTask dialog went away", tx);}
        if(listener.callback!=null)
            listener.callback.onBackupFinished(success);
    }
}
