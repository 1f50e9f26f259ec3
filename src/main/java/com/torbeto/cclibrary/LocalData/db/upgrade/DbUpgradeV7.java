package com.torbeto.cclibrary.LocalData.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.torbeto.cclibrary.AppUtils;

/**
 * Version bump with no schema change; it only logs.
 */
public class DbUpgradeV7
{

    /**
     * This is merely a DB increment.
     * @param database DB to upgrade
     */
    public void upgradeToV7(SQLiteDatabase database)
    {
        AppUtils.log("Upgrade DB to V7");
    }
}
