/*
 * Migrates the database schema to version 11. It adds calibre_date and calibre_lastmod columns to
 * Books and fills them from each book's Metadata JSON "timestamp" and "last_modified" values. It
 * then rebuilds the same index set as the version 10 step. Only the per-row copy runs inside a
 * transaction.
 */
package com.torbeto.cclibrary.LocalData.db.upgrade;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbeto.cclibrary.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeV11 {
    private SQLiteDatabase database;

    /**
     * Puts a space before every part, so each SQL string starts with a space, which SQLite
     * ignores.
     */
    private String buildSql(String... parts) {
        StringBuffer ret = new StringBuffer();
        for (String part : parts) {
            ret.append(" " + part);
        }
        return ret.toString();
    }

    /**
     * Each index is dropped if it exists and then created, so running this again gives the same
     * result. Many older indexes are only dropped.
     */
    private void createIndices(SQLiteDatabase database) {
        AppUtils.log("V11 creating new indices");
        database.execSQL(buildSql("DROP INDEX IF EXISTS cat_name_sort8;"));
        database.execSQL(buildSql("DROP INDEX IF EXISTS cat_name_sort;"));
        database.execSQL(buildSql("DROP INDEX IF EXISTS cat_fl8;"));
        database.execSQL(buildSql("DROP INDEX IF EXISTS cat_fl;"));
        database.execSQL(buildSql("DROP INDEX IF EXISTS cat_group_fl;"));
        database.execSQL(buildSql("CREATE INDEX IF NOT EXISTS cat_group_fl", "ON", "Categories", "(", "cat_group", ",", "cat_fl", ");"));

        database.execSQL(buildSql("DROP INDEX IF EXISTS cbl_book_id8;"));
        database.execSQL(buildSql("DROP INDEX IF EXISTS cbl_book_id;"));
        database.execSQL(buildSql("DROP INDEX IF EXISTS cbl_cat_id8;"));
        database.execSQL(buildSql("DROP INDEX IF EXISTS cbl_cat_id;"));
        database.execSQL(buildSql("DROP INDEX IF EXISTS cbl_lines;"));
        database.execSQL(buildSql("CREATE INDEX IF NOT EXISTS cbl_lines ON ", "cat_books_link", "(", "cbl_category", ",", "cbl_book", ");"));

        database.execSQL(buildSql("DROP INDEX IF EXISTS ts_index8;"));
        database.execSQL(buildSql("DROP INDEX IF EXISTS ts_index;"));
        database.execSQL(buildSql("DROP INDEX IF EXISTS ss_index8;"));
        database.execSQL(buildSql("DROP INDEX IF EXISTS ss_index;"));
        database.execSQL(buildSql("DROP INDEX IF EXISTS tsfl_index8;"));
        database.execSQL(buildSql("DROP INDEX IF EXISTS tsfl_index;"));
        database.execSQL(buildSql("DROP INDEX IF EXISTS as_index8;"));
        database.execSQL(buildSql("DROP INDEX IF EXISTS as_index;"));
        database.execSQL(buildSql("DROP INDEX IF EXISTS si_index8;"));
        database.execSQL(buildSql("DROP INDEX IF EXISTS si_index;"));

        database.execSQL(buildSql("DROP INDEX IF EXISTS books_col_versions;"));
        database.execSQL(buildSql("CREATE INDEX IF NOT EXISTS books_col_versions ON", "Books", "(", "col_versions", ");"));

        database.execSQL(buildSql("DROP INDEX IF EXISTS ts_index;"));
        database.execSQL(buildSql("CREATE INDEX IF NOT EXISTS ts_index", "ON", "Books", "(", "ts_first_letter", ");"));
        database.execSQL(buildSql("DROP INDEX IF EXISTS uuid_index;"));
        database.execSQL(buildSql("CREATE INDEX IF NOT EXISTS uuid_index", "ON", "Books", "(", "uuid", ");"));
    }

    public void upgrade(SQLiteDatabase database) {
        this.database = database;
        AppUtils.log("Upgrade DB to V11");

        // ADD COLUMN fails on a column that already exists, so this runs once per database;
        // existing rows start with null.
        this.database.execSQL(buildSql("ALTER TABLE", "Books", "ADD COLUMN", "calibre_date", "TIMESTAMP;"));
        this.database.execSQL(buildSql("ALTER TABLE", "Books", "ADD COLUMN", "calibre_lastmod", "TEXT;"));

        String sql = buildSql("SELECT", "id", ",", "Metadata", "FROM", "Books");
        // The transaction wraps the query and all updates, which commit together at
        // endTransaction.
        this.database.beginTransaction();
        Cursor cursor = this.database.rawQuery(sql, null);

        int books = cursor.getCount();
        // getCount fixes how many times the loop runs; moveToNext steps through the rows one by
        // one.
        for (int i = 0; i < books; i++) {
            cursor.moveToNext();
            String timestamp;
            String lastmod;
            JSONObject o;
            long id = cursor.getLong(0);
            String jsonstring = cursor.getString(1);

            try {
                o = new JSONObject(jsonstring);
                // When keys are missing, the defaults "2000-01-01T00:00:00" and an empty string
                // are stored.
                timestamp = o.optString("timestamp", "2000-01-01T00:00:00");
                lastmod = o.optString("last_modified", "");
                // Builds " UPDATE Books SET calibre_date =? , calibre_lastmod =? WHERE id =?",
                // with values bound in that order.
                sql = buildSql("UPDATE", "Books",
                        "SET", "calibre_date", "=? ,",
                                "calibre_lastmod", "=?",
                        "WHERE", "id", "=?");
                this.database.execSQL(sql, new String[]{timestamp, lastmod, Long.toString(id)});
            } catch (JSONException e) {
                // no action
            }
        }
        cursor.close();

        // Marking the transaction successful before endTransaction commits it; otherwise the
        // updates roll back.
        this.database.setTransactionSuccessful();
        this.database.endTransaction();

        // we need new indices for the following columns:
        // col_versions
        // ts_first_letter
        // uuid
        createIndices(this.database);
    }
}
