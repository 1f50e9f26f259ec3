/*
 * Receives the user's choice of backup file and remembers its folder as the next starting
 * location. It signals onRestoreStarting when a callback is set, then starts a RestoreTask with
 * the chosen sections; that task reads the context and callback from this listener.
 */
package com.torbeto.cclibrary.LocalData;

import android.content.Context;

import com.torbeto.cclibrary.MainActivityHelpers.FilePickerDialog;

final class RestoreListener implements FilePickerDialog.FilePickerCallback {
    final Context context;
    final BackupRestore.BackupCallback callback;

    RestoreListener(Context c, BackupRestore.BackupCallback cb) {
        context=c;
        callback=cb;
    }
    @Override
    public void onFileChosen(String newDirectory, String backupFile, boolean isAppSettings, boolean restoreStorage, boolean restoreDatabase) {
        AppSettings.setCcLastBackupRestore(context, newDirectory);
        if(callback!=null)callback.onRestoreStarting();
        RestoreTask rt = new RestoreTask(this, backupFile, isAppSettings, restoreStorage, restoreDatabase);
        rt.execute();
    }

    @Override
    public boolean isAcceptable(String fullPathName) { return true; }

    @Override
    public void onCancelled() { }
}
