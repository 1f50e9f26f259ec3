/*
 * Adds pubdate (TEXT) and is_read (BOOLEAN) columns to Books, with existing rows left null. Each
 * ALTER fails if its column already exists, so this step runs once per database.
 */
package com.torbeto.cclibrary.LocalData.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.torbeto.cclibrary.AppUtils;

public class UpgradeV13 {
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
        AppUtils.log("Upgrade DB to V13");

        this.database.execSQL(buildSql("ALTER TABLE", "Books", "ADD COLUMN", "pubdate", "TEXT;"));
        this.database.execSQL(buildSql("ALTER TABLE", "Books", "ADD COLUMN", "is_read", "BOOLEAN;"));
    }
}
