/*
 * Writes and clears rows in the text messages table, opening and closing the database on each
 * call.
 */
package com.dormetia.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * The text messages sent from the app.
 */
public class TextMessageDaoImpl {
    private final AppDatabase database = new AppDatabase();

    /**
     * Records a message sent now.
     */
    public void save(String to, String body) {
        ContentValues values = new ContentValues();
        values.put("recipient", to);
        values.put("body", body);
        // The send time is stored as milliseconds since the epoch, taken when the row is saved.
        values.put("sent_at", System.currentTimeMillis());
        try {
            database.getWritableDatabase().insert(AppDatabase.TEXT_MESSAGES, null, values);
        } finally {
            // Closed even when the insert throws.
            database.close();
        }
    }

    public void clear() {
        try {
            // A null where clause deletes every row.
            database.getWritableDatabase().delete(AppDatabase.TEXT_MESSAGES, null, null);
        } finally {
            database.close();
        }
    }
}
