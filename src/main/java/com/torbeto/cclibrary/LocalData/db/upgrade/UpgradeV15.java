/*
 * Rebuilds Categories so that cat_name_sort and cat_fl use Android's LOCALIZED collation. It
 * copies the rows with SELECT *, which needs the old table to have the same five columns in the
 * same order, then drops the old table and renames the new one.
 */
package com.torbeto.cclibrary.LocalData.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.torbeto.cclibrary.AppUtils;

public class UpgradeV15 {
    private SQLiteDatabase database;

    public void upgrade(SQLiteDatabase database) {
        this.database = database;
        AppUtils.log("Upgrade DB to V15");

        this.database.execSQL("create table if not exists newCats (cat_id INTEGER PRIMARY KEY AUTOINCREMENT,cat_group TEXT, cat_name TEXT, cat_name_sort TEXT COLLATE LOCALIZED, cat_fl TEXT COLLATE LOCALIZED);");
        this.database.execSQL("INSERT INTO newCats SELECT * FROM Categories;");
        this.database.execSQL("DROP TABLE Categories;");
        this.database.execSQL("ALTER TABLE newCats RENAME TO Categories;");
    }
}
