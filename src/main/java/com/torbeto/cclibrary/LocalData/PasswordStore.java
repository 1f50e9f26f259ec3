package com.torbeto.cclibrary.LocalData;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the passwords entered for calibre libraries and content servers, keyed by library uuid
 * or server URL, in their own preferences file.
 */
public class PasswordStore {

    private static final String PREFS_NAME = "passwords";

    /**
     * Get the password saved under a key.
     *
     * @param context the context
     * @param key the library uuid or server URL
     * @return the password, or "error" if none is saved
     */
    public static String retrievePassword(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(key, "error");
    }

    public static void savePassword(Context context, String key, String password) {
        SharedPreferences.Editor edit = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        edit.putString(key, password);
        edit.apply();
    }

    /**
     * Forget all saved passwords.
     *
     * @param context the context
     */
    public static void deletePasswords(Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        edit.clear();
        edit.apply();
    }
}
