/*
 * Stores the user's e-mail addresses in the e-mail accounts table, replacing the whole list on
 * each save.
 */
package com.dormetia.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The e-mail accounts of the signed-in user.
 */
public class EmailAccountDaoImpl {
    private final AppDatabase database = new AppDatabase();

    /**
     * Replaces the stored accounts with the login's "email_accounts": objects with an "email" key,
     * or plain address strings.
     */
    public void saveFromJson(JSONArray emails) {
        SQLiteDatabase db = database.getWritableDatabase();
        // Delete and inserts share one transaction. If anything throws before it is marked
        // successful, endTransaction rolls it back and the old list stays.
        db.beginTransaction();
        try {
            db.delete(AppDatabase.EMAIL_ACCOUNTS, null, null);
            for (int i = 0; i < emails.length(); i++) {
                Object item = emails.opt(i);
                // Entries that are neither objects nor strings, and objects without an "email"
                // key, become empty and are skipped. Duplicates are kept.
                String email = item instanceof JSONObject ? ((JSONObject) item).optString("email", "")
                        : item instanceof String ? (String) item : "";
                if (email.length() > 0) {
                    ContentValues values = new ContentValues();
                    values.put("email", email);
                    db.insert(AppDatabase.EMAIL_ACCOUNTS, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // The helper is closed after every call and reopened on the next one.
            database.close();
        }
    }
}
