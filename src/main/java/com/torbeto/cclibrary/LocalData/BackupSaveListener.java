/*
 * Receives the user's choice from the save dialog and remembers the chosen folder as the next
 * starting location. It then launches a BackupTask with the chosen file name and section flags,
 * and that task reads the context and callback from this listener.
 */
package com.torbeto.cclibrary.LocalData;

import android.content.Context;

import com.torbeto.cclibrary.MainActivityHelpers.FilePickerDialog;

final class BackupSaveListener implements FilePickerDialog.FilePickerCallback {
    final Context context;
    final BackupRestore.BackupCallback callback;

    BackupSaveListener(Context ctx, BackupRestore.BackupCallback cb) {
        context=ctx;
        callback=cb;
    }

    @Override
    public void onFileChosen(String newDirectory, String saveFileName, boolean isAppSettings, boolean isStorageSettings, boolean isDatabase) {
        AppSettings.setCcLastBackupRestore(context, newDirectory);
        BackupTask bt = new BackupTask(this, saveFileName, isAppSettings, isStorageSettings, isDatabase);
        bt.execute();
    }

    @Override
    public boolean isAcceptable(String fullPathName) {return true;}

    @Override
    public void onCancelled() { }
}
