/*
 * Adds a date_added_to_cc column to Books and, with an UPDATE that has no WHERE clause, fills it
 * in every existing row from date_changed.
 */
package com.torbeto.cclibrary.LocalData.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.torbeto.cclibrary.AppUtils;

public class UpgradeV16 {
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
        AppUtils.log("Upgrade DB to V16");

        this.database.execSQL(buildSql("ALTER TABLE", "Books",
            "ADD COLUMN", "date_added_to_cc", "TIMESTAMP;"));

        this.database.execSQL(buildSql("UPDATE", "Books",
                "SET", "date_added_to_cc", "=", "date_changed"));
    }
}
