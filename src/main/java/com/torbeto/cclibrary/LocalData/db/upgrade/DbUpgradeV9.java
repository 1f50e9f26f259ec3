/*
 * Replaces the index set left by the V8 conversion without touching table data. upgradeToV9 stores
 * the database and calls createIndices. That method drops the single-column indices on Categories,
 * cat_books_link and Books under both their plain names and their names ending in "8". It then
 * creates composite indices on Categories (cat_group, cat_fl) and cat_books_link (cbl_category,
 * cbl_book), plus Books indices on col_versions and ts_first_letter.
 */
package com.torbeto.cclibrary.LocalData.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.torbeto.cclibrary.AppUtils;

public class DbUpgradeV9
{
    /**
     * Assigned in upgradeToV9 but only passed on; createIndices uses its own parameter.
     */
    private SQLiteDatabase database;

    /**
     * Puts a space before each word and joins them, e.g. ("ON", "Books") gives " ON Books", which
     * SQLite accepts.
     */
    private String joinWords(String ... words)
    {
        StringBuffer result = new StringBuffer();
        for(String word : words)
            result.append(" " + word);
        return result.toString();
    }

    private void createIndices(SQLiteDatabase db)
    {
        AppUtils.log("V9 creating new indices");

        // IF EXISTS makes each drop a no-op when the index is absent, so both the suffixed and the
        // plain names can be listed safely.
        db.execSQL(joinWords("DROP INDEX IF EXISTS cat_name_sort8;"));
        db.execSQL(joinWords("DROP INDEX IF EXISTS cat_name_sort;"));
        db.execSQL(joinWords("DROP INDEX IF EXISTS cat_fl8;"));
        db.execSQL(joinWords("DROP INDEX IF EXISTS cat_fl;"));
        db.execSQL(joinWords("DROP INDEX IF EXISTS cat_group_fl;"));
        db.execSQL(joinWords("CREATE INDEX IF NOT EXISTS cat_group_fl", "ON",
                             "Categories", "(", "cat_group",",","cat_fl", ");"));

        db.execSQL(joinWords("DROP INDEX IF EXISTS cbl_book_id8;"));
        db.execSQL(joinWords("DROP INDEX IF EXISTS cbl_book_id;"));
        db.execSQL(joinWords("DROP INDEX IF EXISTS cbl_cat_id8;"));
        db.execSQL(joinWords("DROP INDEX IF EXISTS cbl_cat_id;"));
        db.execSQL(joinWords("DROP INDEX IF EXISTS cbl_lines;"));
        db.execSQL(joinWords("CREATE INDEX IF NOT EXISTS cbl_lines ON ",
                "cat_books_link", "(", "cbl_category", ",", "cbl_book",");"));

        db.execSQL(joinWords("DROP INDEX IF EXISTS ts_index8;"));
        db.execSQL(joinWords("DROP INDEX IF EXISTS ts_index;"));
        db.execSQL(joinWords("DROP INDEX IF EXISTS ss_index8;"));
        db.execSQL(joinWords("DROP INDEX IF EXISTS ss_index;"));
        db.execSQL(joinWords("DROP INDEX IF EXISTS tsfl_index8;"));
        db.execSQL(joinWords("DROP INDEX IF EXISTS tsfl_index;"));
        db.execSQL(joinWords("DROP INDEX IF EXISTS as_index8;"));
        db.execSQL(joinWords("DROP INDEX IF EXISTS as_index;"));
        db.execSQL(joinWords("DROP INDEX IF EXISTS si_index8;"));
        db.execSQL(joinWords("DROP INDEX IF EXISTS si_index;"));
        db.execSQL(joinWords("DROP INDEX IF EXISTS books_col_versions;"));
        db.execSQL(joinWords("CREATE INDEX IF NOT EXISTS books_col_versions ON",
                             "Books", "(", "col_versions", ");"));
        // ts_index is recreated on ts_first_letter. Because it was dropped just above, an old
        // ts_index on title_sort is replaced rather than kept by IF NOT EXISTS.
        db.execSQL(joinWords("DROP INDEX IF EXISTS ts_index;"));
        db.execSQL(joinWords("CREATE INDEX IF NOT EXISTS ts_index",
                         "ON", "Books", "(", "ts_first_letter", ");"));
    }

    /**
     * @param db The database to update
     */
    public void upgradeToV9(SQLiteDatabase db)
    {
        database = db;
        AppUtils.log("Upgrade DB to V9");
        createIndices(database);
    }
}
