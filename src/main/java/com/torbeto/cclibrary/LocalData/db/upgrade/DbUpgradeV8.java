/*
 * Rebuilds the Books table into the V8 layout and recreates empty category tables. upgradeToV8
 * stores the database in the field that createTables and the copy loop use, so it must be the
 * entry point. It drops Books8, Categories and cat_books_link, then creates them with their
 * indices. It copies each Books row into Books8 through toContentValues, then drops Books and
 * renames Books8 to Books. SQLite keeps indices attached through a rename, so the index names
 * ending in "8" stay on the new Books.
 */
package com.torbeto.cclibrary.LocalData.db.upgrade;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.book.IndexLetters;

import org.json.JSONException;
import org.json.JSONObject;

public class DbUpgradeV8
{

    /**
     * Set at the start of upgradeToV8 and read by createTables, which takes no database parameter.
     */
    private SQLiteDatabase database;

    /**
     * The suffix goes into the Books table name and into every index name, but Categories and
     * cat_books_link keep their plain names. Each index is dropped before it is created, so it
     * always gets the definition given here. With suffix "8" this builds Books8 and indices such
     * as ts_index8 and cat_fl8.
     */
    private void createTables(String tableSuffix)
    {
        AppUtils.log("Creating tables with tableSuffix '" + tableSuffix + "'");
        database.execSQL("create table if not exists Books" + tableSuffix + " (" +
                               "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                               "lpath TEXT UNIQUE, " +
                               "title_sort TEXT COLLATE LOCALIZED, " +
                               "ts_first_letter TEXT COLLATE LOCALIZED, " +
                               "author_sort TEXT COLLATE LOCALIZED, " +
                               "series_sort TEXT COLLATE LOCALIZED, " +
                               "series_index REAL DEFAULT 0.0, " +
                               "date_changed TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                               "col_versions INTEGER DEFAULT 0, " +
                               "Metadata text);");
        database.execSQL("DROP   INDEX IF EXISTS ts_index" + tableSuffix + ";");
        database.execSQL("CREATE INDEX IF NOT EXISTS ts_index" + tableSuffix +
                " ON Books" + tableSuffix + " (title_sort);");
        database.execSQL("DROP   INDEX IF EXISTS     ss_index" + tableSuffix + ";");
        database.execSQL("CREATE INDEX IF NOT EXISTS ss_index" + tableSuffix +
                   " ON Books" + tableSuffix + " (series_sort);");
        database.execSQL("DROP   INDEX IF EXISTS     tsfl_index" + tableSuffix + ";");
        database.execSQL("CREATE INDEX IF NOT EXISTS tsfl_index" + tableSuffix +
                   " ON Books" + tableSuffix + " (ts_first_letter);");
        database.execSQL("DROP   INDEX IF EXISTS     as_index" + tableSuffix + ";");
        database.execSQL("CREATE INDEX IF NOT EXISTS as_index" + tableSuffix +
                  " ON Books" + tableSuffix + " (author_sort);");
        database.execSQL("DROP   INDEX IF EXISTS     si_index" + tableSuffix + ";");
        database.execSQL("CREATE INDEX IF NOT EXISTS si_index" + tableSuffix +
                   " ON Books" + tableSuffix + " (series_index);");

        AppUtils.log("Upgrade creating table categories");
        // UNIQUE(cat_group, cat_name) makes SQLite reject a second category with the same group
        // and name.
        database.execSQL("create table if not exists Categories (" +
                               "cat_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                               "cat_group TEXT, " +
                               "cat_name TEXT, " +
                               "cat_name_sort TEXT COLLATE LOCALIZED, " +
                               "cat_fl TEXT COLLATE LOCALIZED," +
                               "UNIQUE(cat_group, cat_name)" + ");");
        database.execSQL("DROP   INDEX IF EXISTS     cat_name_sort" + tableSuffix + ";");
        database.execSQL("CREATE INDEX IF NOT EXISTS cat_name_sort" + tableSuffix +
               " ON Categories (cat_name_sort);");
        database.execSQL("DROP   INDEX IF EXISTS     cat_fl" + tableSuffix + ";");
        database.execSQL("CREATE INDEX IF NOT EXISTS cat_fl" + tableSuffix +
               " ON Categories (cat_fl);");

        AppUtils.log("Upgrade creating table catlinks");
        database.execSQL("create table if not exists cat_books_link (" +
                               "cbl_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                               "cbl_book INTEGER, " +
                               "cbl_category INTEGER," +
                               "UNIQUE(cbl_book, cbl_category)" + ");");
        database.execSQL("DROP   INDEX IF EXISTS     cbl_book_id" + tableSuffix + ";");
        database.execSQL("CREATE INDEX IF NOT EXISTS cbl_book_id" + tableSuffix +
              " ON cat_books_link (cbl_book);");
        database.execSQL("DROP   INDEX IF EXISTS     cbl_cat_id" + tableSuffix + ";");
        database.execSQL("CREATE INDEX IF NOT EXISTS cbl_cat_id" + tableSuffix +
              " ON cat_books_link (cbl_category);");
    }

    /**
     * As in the V6 conversion, missing keys become "error" (upper-cased to "ERROR") and
     * series_index becomes 0.0. Here, though, date_changed is carried over from the old row
     * instead of being set to the current time. ts_first_letter is what IndexLetters.indexKey
     * returns for the already upper-cased title sort.
     */
    private ContentValues toContentValues(JSONObject oldJson, String oldDateChanged)
    {
        String lpath = oldJson.optString("lpath", "error");
        String titleSort = oldJson.optString("title_sort", "error").toUpperCase();
        String authorSort = oldJson.optString("author_sort", "error").toUpperCase();
        String seriesSort = oldJson.optString("_series_sort_", "error").toUpperCase();
        double index = oldJson.optDouble("series_index", 0.0);

        ContentValues values = new ContentValues();
        values.put("lpath", lpath);
        values.put("title_sort", titleSort);
        values.put("series_sort", seriesSort);
        values.put("author_sort", authorSort);
        values.put("series_index", index);
        values.put("ts_first_letter", IndexLetters.indexKey(titleSort));
        values.put("date_changed", oldDateChanged);

        values.put("Metadata", oldJson.toString());
        return values;
    }

    /**
     * Create the table then copy over the rows from the old table, using old Books as a
     * source and copying the rows to Books8.
     * @param db The database to update
     */
    public void upgradeToV8(SQLiteDatabase db)
    {
        database = db;
        AppUtils.log("Upgrade DB to V8");

        String newTable = "8";

        // Dropping first removes any Books8 left by an earlier attempt. It also empties the
        // category and link tables, which have no rows when this method ends.
        database.execSQL("DROP TABLE IF EXISTS Books" + newTable + ";");
        database.execSQL("DROP TABLE IF EXISTS Categories" + ";");
        database.execSQL("DROP TABLE IF EXISTS cat_books_link" + ";");

        createTables(newTable);

//Get the current rows
        Cursor cursor = database.query("Books",
                                        new String[]{"id", "Metadata", "date_changed"},
                                        null, null, null, null, null);
        int itemCount = cursor.getCount();
        for(int i = 0; i < itemCount; i++)
        {
            cursor.moveToNext();
            long id = cursor.getLong(0);

            String metadataString = cursor.getString(1);

            JSONObject oldJson = null;
            try
            {
                oldJson = new JSONObject(metadataString);
//Create a new row
                ContentValues values = toContentValues(oldJson, cursor.getString(2));
                // lpath is UNIQUE, and Android's insert returns -1 instead of throwing on a
                // constraint conflict. So a second row with the same lpath, such as two rows that
                // both fall back to "error", is not copied.
                database.insert("Books" + newTable, null, values);
            }
            catch(JSONException e)
            {
                // The cursor is closed before throwing; Books is left as it was, and Books8 keeps
                // the rows copied so far.
                AppUtils.logDebugException("DB conversion error " + id, e);
                cursor.close();
                throw new IllegalArgumentException("Error converting database to V7");
            }
        }
        cursor.close();


        // This runs only after every row has been copied.
        database.execSQL("DROP TABLE IF EXISTS Books" + ";");

//Rename new table to Books
        database.execSQL("ALTER TABLE Books" + newTable + " RENAME TO Books" + ";");
    }
}
