/*
 * Rebuilds five indexes without changing any table: cat_group_fl on Categories, cbl_lines on
 * cat_books_link, and books_col_versions, ts_index and uuid_index on Books. Each is dropped if
 * present and then created, so running it again leaves the same indexes. Unlike the version 10 and
 * 11 steps, it keeps no database field and drops no other indexes.
 */
package com.torbeto.cclibrary.LocalData.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.torbeto.cclibrary.AppUtils;

public class UpgradeV17 {

    /**
     * Puts a space before every part, so the generated SQL begins with a space, which SQLite
     * ignores.
     */
    private String buildSql(String... parts) {
        StringBuffer ret = new StringBuffer();
        for (String part : parts) {
            ret.append(" " + part);
        }
        return ret.toString();
    }

    private void createIndices(SQLiteDatabase database) {
        AppUtils.log("V17 creating new indices");
        database.execSQL(buildSql("DROP INDEX IF EXISTS cat_group_fl;"));
        database.execSQL(buildSql("CREATE INDEX IF NOT EXISTS cat_group_fl", "ON", "Categories", "(", "cat_group", ",", "cat_fl", ");"));

        database.execSQL(buildSql("DROP INDEX IF EXISTS cbl_lines;"));
        database.execSQL(buildSql("CREATE INDEX IF NOT EXISTS cbl_lines ON ", "cat_books_link", "(", "cbl_category", ",", "cbl_book", ");"));

        database.execSQL(buildSql("DROP INDEX IF EXISTS books_col_versions;"));
        database.execSQL(buildSql("CREATE INDEX IF NOT EXISTS books_col_versions ON", "Books", "(", "col_versions", ");"));

        database.execSQL(buildSql("DROP INDEX IF EXISTS ts_index;"));
        database.execSQL(buildSql("CREATE INDEX IF NOT EXISTS ts_index", "ON", "Books", "(", "ts_first_letter", ");"));
        database.execSQL(buildSql("DROP INDEX IF EXISTS uuid_index;"));
        database.execSQL(buildSql("CREATE INDEX IF NOT EXISTS uuid_index", "ON", "Books", "(", "uuid", ");"));
    }

    /**
     * Only logs and delegates to createIndices with the given database.
     */
    public void upgrade(SQLiteDatabase database) {
        AppUtils.log("Upgrade DB to V17");

        createIndices(database);
    }
}
