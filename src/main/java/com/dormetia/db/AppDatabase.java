/*
 * Opens one SQLite file, version 1, and creates two tables: the e-mail accounts (address only) and
 * the sent text messages (recipient, body and send time).
 */
package com.dormetia.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dormetia.App;

/**
 * The app's SQLite database: the user's e-mail accounts and the text messages sent.
 */
public class AppDatabase extends SQLiteOpenHelper {
    /**
     * Package-visible so the DAOs in this package share the same table names.
     */
    static final String EMAIL_ACCOUNTS = "email_accounts";
    static final String TEXT_MESSAGES = "text_messages";

    public AppDatabase() {
        super(App.getInstance(), "dormetia.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + EMAIL_ACCOUNTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, email TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + TEXT_MESSAGES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "recipient TEXT NOT NULL, body TEXT, sent_at INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables, so all stored accounts and messages are lost, and
        // then recreates them empty.
        db.execSQL("DROP TABLE IF EXISTS " + EMAIL_ACCOUNTS);
        db.execSQL("DROP TABLE IF EXISTS " + TEXT_MESSAGES);
        onCreate(db);
    }
}
