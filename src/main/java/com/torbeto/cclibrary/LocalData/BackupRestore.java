package com.torbeto.cclibrary.LocalData;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.MainActivityHelpers.FilePickerDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Backup the application settings and/or storage folder settings and/or book database to
 * a single zip file or restore it. This is done in a background task, provide a BackupCallback
 * to be notified.
 * The backup/restore folder picked by the user is saved in the app settings.
 */

public class BackupRestore {

    public interface BackupCallback {
        void onRestoreStarting();
        void onBackupFinished(boolean succeeded);
        void onRestoreFinished(boolean succeeded);
    }

    private static final Set<String> PREFERENCE_CLASSES = new HashSet<String>(Arrays.asList(
            "java.util.HashMap", "java.util.HashSet", "java.lang.String", "java.lang.Boolean",
            "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Number"));

    private static ObjectInputStream openPreferencesStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!PREFERENCE_CLASSES.contains(desc.getName()))
                    throw new InvalidClassException(desc.getName(), "unexpected class in preferences backup");
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Create and save a backup. Starts with the user picking a backup folder,
     * the backup task starts once the user has made a choice.
     *
     * @param callback interface with callback methods for backup (finished)
     * @param context for FilePickerDialog, saving file and user feedback
     */
    public static void startBackup(Context context, BackupCallback callback) {
        // create new backup file name from date
        Calendar c = new GregorianCalendar();
        String fileName = AppUtils.formatString("CC_settings_backup_%4d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));

        FilePickerDialog fpd = new FilePickerDialog(context, FilePickerDialog.MODE_SAVE, fileName,
                context.getString(R.string.saveBackupTo),
                AppSettings.getCcLastBackupRestore(context), true,
                new BackupSaveListener(context, callback));
        fpd.open();
    }

    public static void startRestore(Context context, BackupCallback callback) {
        FilePickerDialog fpd2 = new FilePickerDialog(context, FilePickerDialog.MODE_OPEN, "",
                context.getString(R.string.restoreBackupFrom),
                AppSettings.getCcLastBackupRestore(context), true,
                new RestoreListener(context, callback));
        fpd2.open();
    }

    /* Add a SharedPreferences file as an entry to a zip file.
     * @param ctx context is used to open preference file
     * @param out open zip output stream to write entry to
     * @param prefsName the preference file name
     * @return true on success, false on exception
     */
    static boolean writeSharedPreferencesEntry(Context ctx, ZipOutputStream out, String prefsName) throws IOException {
        out.putNextEntry(new ZipEntry(prefsName));
        boolean r = saveSharedPreferences(ctx, out, prefsName);
        out.closeEntry();
        return r;
    }

    /* Save a SharedPreferences file to a open zip output stream.
     * @param ctx context is used to open preference file
     * @param out open zip output stream to write entry to
     * @param prefsName the preference file name
     * @return true on success, false on exception
     */
    private static boolean saveSharedPreferences(Context ctx, ZipOutputStream out, String prefsName) {
        boolean success = false;
        try {
            ObjectOutputStream output = new ObjectOutputStream(out);

            SharedPreferences s = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            Map<String,?> m = s.getAll();
            output.writeObject(m);
            output.flush();
            success = true;
        } catch(IOException tx) {
            AppUtils.logDebugException("saveSharedPreferencesToZip", tx);
        }
        return success;
    }

    /**
     * Restore a section of preferences from a zip file. Overwrites whatever strings in the preference file
     * exist.
     *
     * @param ctx context is used to open preference file
     * @param in open zip file stream to read from
     * @param prefsName the preference file name
     * @return true if reading succeeded or there was no data present (but not present is also counted as success)
     */
    static boolean restoreSharedPreferences(final Context ctx, Handler handler, ZipFile in, String prefsName) {
        ObjectInputStream inputStream = null;
        boolean success = false;
        // check if entry present
        try{inputStream = openPreferencesStream(in.getInputStream(in.getEntry(prefsName)));}
        catch(Throwable tx) {
            // entry not present - toast and return true
            if(prefsName.equals("storage_folder"))
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ctx, R.string.backupFolderPrefsNotPresent, Toast.LENGTH_LONG).show();
                    }
                });
            else
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ctx, R.string.backupAppSettingsNotPresent, Toast.LENGTH_LONG).show();
                    }
                });
            return true;
        }
        try {
            Map<String, Object> entries = (Map<String, Object>) inputStream.readObject();

            // prepare shared preferences for inserting values
            SharedPreferences.Editor editClear = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            editClear.clear();
            editClear.apply();

            SharedPreferences.Editor e = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();

            // insert values
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();
                if(v instanceof Boolean) e.putBoolean(key, ((Boolean) v).booleanValue());
                else if(v instanceof Float) e.putFloat(key, ((Float) v).floatValue());
                else if(v instanceof Integer) e.putInt(key, ((Integer) v).intValue());
                else if(v instanceof Long) e.putLong(key, ((Long) v).longValue());
                else if(v instanceof String) e.putString(key, ((String) v));
                else if(v instanceof Set) e.putStringSet(key, ((Set<String>) v));
            }
            e.apply();
            success = true;
        } catch(Throwable tx) {
            AppUtils.logDebugException("Restoring preferences", tx);
        } finally {
            try{inputStream.close();}catch(Throwable t2){AppUtils.logDebugException("Restoring preferences, closing file", t2);}
        }
        return success;
    }

    /**
     * Save a database copy as an entry with name "database2" to the given zip stream
     * @param ctx context is used to extract and open database file
     * @param out open zip output stream to write entry to
     * @return true on success, false on exception
     * @throws IOException if there are problems writing to the ZipOutputStream
     */
    static boolean saveDatabase(Context ctx, ZipOutputStream out) throws IOException{
        out.putNextEntry(new ZipEntry("database2"));
        boolean success = false;
        try {
            success = BookDatabase.peekInstance().saveDatabaseCopy(ctx, out);
        } catch (Throwable tx) {
            AppUtils.logDebugException("saveDatabase", tx);
        }
        out.closeEntry();
        return success;
    }

    /**
     * restore a database from a copy in the entry "database" or, failing that, "database2" of the given zip file,
     * replacing all current data
     *
     * @param ctx context passed to the database restore
     * @param in open zip file stream to copy from
     * @return true on success
     */
    static boolean restoreDatabase(Context ctx, ZipFile in) {
        // try old format first
        try {
            ObjectInputStream inputStream = new ObjectInputStream(in.getInputStream(in.getEntry("database")));
            return BookDatabase.peekInstance().restoreDatabaseCopy(ctx, inputStream);
        } catch(Throwable tx1) {
            AppUtils.logDebugException("Old style db restore failed", tx1);
            // try new format
            try {
                InputStream inputStream = in.getInputStream(in.getEntry("database2"));
                return BookDatabase.peekInstance().restoreDatabaseCopy(ctx, inputStream);
            } catch(Throwable tx2) {
                AppUtils.logDebugException("New style db restore failed", tx2);
                return false;
            }
        }
    }

}
