/*
 * Builds the V18 schema on a fresh database and adds one column to an older one. createSchema runs
 * createTables and then createIndices; the tables must exist first, because creating an index on a
 * missing table fails. Every SQL string in createIndices and addDateAccessedColumn is built by
 * joinWords. Each index is dropped and then recreated, so an existing index with one of these
 * names ends up with the definition given here.
 */
package com.torbeto.cclibrary.LocalData.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.torbeto.cclibrary.AppUtils;

public class DbUpgradeV18 {
    /**
     * Each CREATE uses "if not exists", so a table that already has the name is left as is and is
     * not altered to match these columns. The suffix is added to all three table names;
     * createSchema passes an empty one, giving Books, Categories and cat_books_link. COLLATE
     * LOCALIZED uses the locale-aware collation that Android registers on its databases.
     */
    private void createTables(SQLiteDatabase database, String tableSuffix) {
        AppUtils.log("creating table Books V18");
        database.execSQL("create table if not exists Books" + tableSuffix + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "lpath TEXT UNIQUE, " +
                "uuid TEXT, " +
                "title_sort TEXT COLLATE LOCALIZED, " +
                "ts_first_letter TEXT COLLATE LOCALIZED, " +
                "author_sort TEXT COLLATE LOCALIZED, " +
                "series_sort TEXT COLLATE LOCALIZED, " +
                "series_index REAL DEFAULT 0.0, " +
                "date_changed TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "last_read_date TIMESTAMP, " +
                "calibre_date TIMESTAMP, " +
                "date_added_to_cc TIMESTAMP, " +
                "date_accessed TIMESTAMP NOT NULL DEFAULT 0, " +
                "calibre_lastmod TEXT, " +
                "col_versions INTEGER DEFAULT 0, " +
                "pubdate TEXT, " +
                "is_read BOOLEAN, " +
                "is_read_changed INTEGER NOT NULL DEFAULT 0," +
                "Metadata text);");

        AppUtils.log("creating table categories");
        database.execSQL("create table if not exists Categories" + tableSuffix + " (" +
                "cat_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "cat_group TEXT, " +
                "cat_name TEXT, " +
                "cat_name_sort TEXT COLLATE LOCALIZED, " +
                "cat_fl TEXT COLLATE LOCALIZED" + ");");

        AppUtils.log("creating table catlinks");
        database.execSQL("create table if not exists cat_books_link" + tableSuffix + " (" +
                "cbl_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "cbl_book INTEGER, " +
                "cbl_category INTEGER," +
                "UNIQUE(cbl_book, cbl_category)" + ");");
    }

    /**
     * Puts a space before every word and joins them, e.g. ("ON", "Books") gives " ON Books";
     * SQLite ignores the leading space. With no words the result is an empty string.
     */
    private String joinWords(String... words) {
        StringBuffer result = new StringBuffer();
        for (String word : words)
            result.append(" " + word);
        return result.toString();
    }

    /**
     * Index and table names here are fixed and have no suffix, so they target the tables that
     * createTables builds with an empty suffix.
     */
    private void createIndices(SQLiteDatabase database) {
        AppUtils.log("V18 creating new indices");

        database.execSQL(joinWords("DROP INDEX IF EXISTS cat_group_fl;"));
        database.execSQL(joinWords("CREATE INDEX IF NOT EXISTS cat_group_fl", "ON",
                "Categories", "(", "cat_group", ",", "cat_fl", ");"));

        database.execSQL(joinWords("DROP INDEX IF EXISTS cbl_lines;"));
        database.execSQL(joinWords("CREATE INDEX IF NOT EXISTS cbl_lines ON ",
                "cat_books_link", "(", "cbl_category", ",", "cbl_book", ");"));

        database.execSQL(joinWords("DROP INDEX IF EXISTS books_col_versions;"));
        database.execSQL(joinWords("CREATE INDEX IF NOT EXISTS books_col_versions ON",
                "Books", "(", "col_versions", ");"));

        database.execSQL(joinWords("DROP INDEX IF EXISTS ts_index;"));
        database.execSQL(joinWords("CREATE INDEX IF NOT EXISTS ts_index",
                "ON", "Books", "(", "ts_first_letter", ");"));

        database.execSQL(joinWords("DROP INDEX IF EXISTS uuid_index;"));
        database.execSQL(joinWords("CREATE INDEX IF NOT EXISTS uuid_index",
                "ON", "Books", "(", "uuid", ");"));
    }

    /**
     * Creates the tables and indices.
     *
     * @param database The database to set up
     */
    public void createSchema(SQLiteDatabase database) {
        createTables(database, "");
        createIndices(database);
    }

    /**
     * SQLite only allows adding a NOT NULL column when it has a non-null default, so existing rows
     * get 0 here. Books must not already have date_accessed when this runs; the table from
     * createTables already includes that column.
     */
    public void addDateAccessedColumn(SQLiteDatabase database) {
        AppUtils.log("Upgrade DB to V18");
        database.execSQL(joinWords("ALTER TABLE", "Books", "ADD COLUMN", "date_accessed",
                "TIMESTAMP NOT NULL DEFAULT 0;"));
    }
}
