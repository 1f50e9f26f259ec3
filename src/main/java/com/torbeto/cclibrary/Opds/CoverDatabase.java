/*
 * Caches cover image bytes per key in a single-table SQLite database named opds_cover_db.
 * getInstance lazily opens the singleton and forces the database file to be created, returning
 * null if that fails. queryCover and saveCover read and upsert rows, and closeAndDelete removes
 * the whole file so that the next getInstance starts empty. The instance methods are synchronized
 * on the instance, the static ones on the class.
 */
package com.torbeto.cclibrary.Opds;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;

class CoverDatabase extends SQLiteOpenHelper {

    private static CoverDatabase instance = null;

    /**
     * Opening the readable database at once runs onCreate on first use, so a failure shows up here
     * and not on the first query; callers must handle a null result.
     */
    public static synchronized CoverDatabase getInstance() {
        try {
            if (instance != null)
                return instance;
            instance = new CoverDatabase();
            instance.getReadableDatabase2();
        } catch (Throwable e) {
            AppUtils.logDebugException("failed to create opds cover database", e);
            instance = null;
        }
        return instance;
    }

    /**
     * The database file is deleted after closing, so cached covers do not outlive this call;
     * clearing instance lets the next getInstance recreate an empty database.
     */
    static synchronized void closeAndDelete() {
        if (instance != null){
            instance.close();
            CCApplication.getAppContext().deleteDatabase("opds_cover_db");
            instance = null;
            AppUtils.logAtLevel(9, "OPDS: closed cover database");
        }
    }

    private CoverDatabase() {
        super(CCApplication.getAppContext(), "opds_cover_db", null, 1);
        AppUtils.logAtLevel(9, "OPDS: Opened cover database");
    }

    private synchronized SQLiteDatabase getReadableDatabase2() {
        return getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping the table first guarantees it has exactly this two-column layout when created.
        db.execSQL("DROP TABLE IF EXISTS opdscoverdata");
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
                "opdscoverdata " +
                "(priKey TEXT PRIMARY KEY," +
                "coverBytes BLOB)");
        AppUtils.logAtLevel(9, "OPDS: created cover database");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Each part is prefixed with a space, so "SELECT x" and "FROM t" become " SELECT x FROM t".
     */
    private String joinSql(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part: parts) {
            sb.append(" ").append(part);
        }
        return sb.toString();
    }

    /**
     * The primary key allows at most one row per key, so null is returned both for a missing key
     * and for a row whose blob is SQL NULL.
     */
    synchronized byte[] queryCover(String key) {
        byte[] bytes = null;
        SQLiteDatabase db = getReadableDatabase2();
        final String q = joinSql("SELECT coverBytes",
                "FROM opdscoverdata",
                "WHERE priKey=?");
        Cursor c = db.rawQuery(q, new String[] {key});
        if (c.getCount() == 1) {
            c.moveToNext();
            bytes = c.getBlob(0);
        }
        c.close();
        return bytes;
    }

    /**
     * CONFLICT_REPLACE makes a second save for the same key overwrite the first; a null coverBytes
     * is stored as SQL NULL, which queryCover also returns as null.
     */
    synchronized void saveCover(String key, byte[] coverBytes) {
        SQLiteDatabase db = getReadableDatabase2();
        ContentValues values = new ContentValues();
        values.put("priKey", key);
        if (coverBytes == null) {
            values.putNull("coverBytes");
        } else {
            values.put("coverBytes", coverBytes);
        }
        db.insertWithOnConflict("opdscoverdata", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

}
