/*
 * Migrates the database schema to version 10. It adds uuid and last_read_date columns to Books and
 * copies each book's uuid out of its Metadata JSON into the new column. It then drops a set of
 * older indexes and creates the replacements. Only the copy loop runs inside a transaction; the
 * column additions and the index work run outside it.
 */
package com.torbeto.cclibrary.LocalData.db.upgrade;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbeto.cclibrary.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeV10 {
    private SQLiteDatabase database;

    /**
     * Puts a space before every part, so ("ALTER TABLE", "Books") gives " ALTER TABLE Books", and
     * "=?" ends up as "uuid =?".
     */
    private String buildSql(String... parts) {
        StringBuffer ret = new StringBuffer();
        for (String part : parts) {
            ret.append(" " + part);
        }
        return ret.toString();
    }

    /**
     * Every index is dropped if it exists before it is created, so running this again leaves the
     * same set. Many old indexes are only dropped; cat_group_fl, cbl_lines, books_col_versions,
     * ts_index and uuid_index are created.
     */
    private void createIndices(SQLiteDatabase database) {
        AppUtils.log("V10 creating new indices");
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

        // ts_index was already dropped above; IF EXISTS makes the second drop harmless.
        database.execSQL(buildSql("DROP INDEX IF EXISTS ts_index;"));
        database.execSQL(buildSql("CREATE INDEX IF NOT EXISTS ts_index", "ON", "Books", "(", "ts_first_letter", ");"));
        database.execSQL(buildSql("DROP INDEX IF EXISTS uuid_index;"));
        database.execSQL(buildSql("CREATE INDEX IF NOT EXISTS uuid_index", "ON", "Books", "(", "uuid", ");"));
    }

    public void upgrade(SQLiteDatabase database) {
        this.database = database;
        AppUtils.log("Upgrade DB to V10");

        String sql;
        Cursor cursor;
        int books;

        // ADD COLUMN fails if the column already exists, so this step can run only once per
        // database; existing rows hold null until the loop below fills them.
        database.execSQL(buildSql("ALTER TABLE", "Books", "ADD COLUMN", "uuid", "TEXT;"));
        database.execSQL(buildSql("ALTER TABLE", "Books", "ADD COLUMN", "last_read_date", "TIMESTAMP;"));

        sql = buildSql("SELECT", "id", ",",
                "Metadata", "FROM", "Books");

        // Beginning the transaction before the query makes all the per-row updates commit together
        // at endTransaction.
        database.beginTransaction();

        cursor = database.rawQuery(sql, null);
        // The loop runs getCount times, and each moveToNext advances the cursor from its starting
        // position before the first row.
        books = cursor.getCount();
        for (int i = 0; i < books; i++) {
            cursor.moveToNext();
            // get UUID and update database
            long id = cursor.getLong(0);
            String jsonstring = cursor.getString(1);
            JSONObject mdata;
            try {
                mdata = new JSONObject(jsonstring);
                // A book whose JSON has no "uuid" key gets the literal text "unknown UUID".
                String uuid = mdata.optString("uuid", "unknown UUID");
                sql = buildSql("UPDATE", "Books", "SET", "uuid", "=?", "WHERE", "id", "=?");
                // Values are passed as bound arguments rather than spliced into the SQL text.
                database.execSQL(sql, new String[]{uuid, Long.toString(id)});
            } catch (JSONException e) {
                // no action
            }
        }
        cursor.close();

        // Without setTransactionSuccessful, endTransaction would roll back every update.
        database.setTransactionSuccessful();
        database.endTransaction();

        // we need new indices for the following columns:
        // col_versions
        // ts_first_letter
        // uuid
        createIndices(this.database);
    }
}
