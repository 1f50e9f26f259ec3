/*
 * Adds an is_read_changed INTEGER column to Books. SQLite needs a non-null default when adding a
 * NOT NULL column, so existing rows get 0.
 */
package com.torbeto.cclibrary.LocalData.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.torbeto.cclibrary.AppUtils;

public class UpgradeV14 {
    private SQLiteDatabase database;

    private String buildSql(String... parts) {
        StringBuffer ret = new StringBuffer();
        for (String part : parts) {
            ret.append(" " + part);
        }
        return ret.toString();
    }

    public void upgrade(SQLiteDatabase database) {
        this.database = database;
        AppUtils.log("Upgrade DB to V14");

        this.database.execSQL(buildSql("ALTER TABLE", "Books", "ADD COLUMN", "is_read_changed", "INTEGER NOT NULL DEFAULT 0;"));
    }
}
