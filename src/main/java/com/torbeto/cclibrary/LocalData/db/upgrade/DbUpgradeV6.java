/*
 * Rebuilds the Books table into the V6 layout by copying its rows through a temporary table.
 * upgradeToV6 creates Books1 and reads lpath and Metadata from the old Books. It parses each
 * Metadata string as JSON, turns it into column values with toContentValues and inserts them into
 * Books1. Only after the loop finishes is Books dropped and Books1 renamed to Books, so a parse
 * failure leaves the old table in place.
 */
package com.torbeto.cclibrary.LocalData.db.upgrade;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbeto.cclibrary.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts the database from the older storage format to V6.
 */
public class DbUpgradeV6
{
    private static void createTempTables(SQLiteDatabase database, String tableSuffix)
    {
        // The suffix goes into the table name, giving Books1 when called from upgradeToV6. Because
        // of "if not exists", a Books1 that is already present is reused as is.
        database.execSQL("create table if not exists Books" + tableSuffix + " (" +
                               "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                               "lpath TEXT UNIQUE, " +
                               "title_sort TEXT COLLATE LOCALIZED, " +
                               "author_sort TEXT COLLATE LOCALIZED, " +
                               "series_sort TEXT COLLATE LOCALIZED, " +
                               "series_index REAL DEFAULT 0.0, " +
                               "date_changed TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                               "Metadata text);" +
                                   "CREATE INDEX ts_index ON Books" + tableSuffix +
                                      " (title_sort);" +
                                   "CREATE INDEX ss_index ON Books" + tableSuffix +
                                      " (series_sort);" +
                                   "CREATE INDEX as_index ON Books" + tableSuffix +
                                      " (author_sort);");
    }

    /**
     * Missing keys fall back to "error" and series_index to 0.0, and the three sort strings are
     * upper-cased. E.g. {"lpath":"a.epub","title_sort":"Dune"} gives lpath "a.epub", title_sort
     * "DUNE", author_sort and series_sort "ERROR", and series_index 0.0. The whole JSON is kept in
     * Metadata.
     */
    private static ContentValues toContentValues(JSONObject oldJson)
    {
        String lpath = oldJson.optString("lpath", "error");
        String titleSort = oldJson.optString("title_sort", "error");
        String authorSort = oldJson.optString("author_sort", "error");
        String seriesSort = oldJson.optString("_series_sort_", "error");
        double index = oldJson.optDouble("series_index", 0.0);

        ContentValues values = new ContentValues();
        values.put("lpath", lpath);
        values.put("title_sort", titleSort.toUpperCase());
        values.put("series_sort", seriesSort.toUpperCase());
        values.put("author_sort", authorSort.toUpperCase());
        values.put("series_index", index);
        // date_changed is set to the current time in the default time zone, in the same text shape
        // that SQLite uses for CURRENT_TIMESTAMP.
        values.put("date_changed", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        values.put("Metadata", oldJson.toString());
        return values;
    }

    /**
     * Create the table then copy over the rows from the old table.
     * @param database the database to update
     */
    public static void upgradeToV6(SQLiteDatabase database)
    {
        AppUtils.log("Upgrading DB to V6");

        createTempTables(database, "1");

        String oldTable = "Books";
        String newTable = "Books1";

//Get the current rows
        Cursor cursor = database.query(oldTable,
                                       new String[]{"lpath", "Metadata"},
                                       null, null, null, null, null);
        // The cursor starts before the first row, so each moveToNext moves to row i, and the row
        // count bounds the loop.
        int itemCount = cursor.getCount();
        for(int i = 0; i < itemCount; i++)
        {
            cursor.moveToNext();
            String lpath = cursor.getString(0);

            String metadataString = cursor.getString(1);

            JSONObject oldJson;
            try
            {
                oldJson = new JSONObject(metadataString);

                ContentValues values = toContentValues(oldJson);

                database.insert(newTable, null, values);
            }
            catch(JSONException e)
            {
                // On malformed JSON the cursor is closed before throwing. Books1 keeps any rows
                // already inserted, and Books is not touched.
                AppUtils.logDebugException("DB conversion error "+ lpath, e);
                cursor.close();
                throw new IllegalArgumentException("Error converting database to V6");
            }
        }
        cursor.close();

        database.execSQL("DROP TABLE IF EXISTS Books"+ ";");

//Rename new table to Books
        database.execSQL("ALTER TABLE "+ newTable +" RENAME TO Books"+";");
    }
}
