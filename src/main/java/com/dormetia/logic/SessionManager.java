package com.dormetia.logic;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps the Serializable session in the app's files, so that work in progress survives a restart.
 */
public class SessionManager {
    private static final String TAG = "SessionManager";
    private static final String FILE_NAME = "session.ser";

    public void save(Context context, Session session) {
        try {
            write(context, FILE_NAME, session);
        } catch (IOException e) {
            Log.e(TAG, "Session not saved", e);
        }
    }

    public Session load(Context context) {
        return (Session) read(context, FILE_NAME);
    }

    public void delete(Context context) {
        file(context, FILE_NAME).delete();
    }

    public boolean exists(Context context) {
        return file(context, FILE_NAME).exists();
    }

    /**
     * A session is worth keeping while it holds work items and each of their files still exists.
     */
    public boolean isSessionValid(Session session, Context context) {
        if (session == null || session.getCurrentWorkItems().isEmpty()) {
            return false;
        }
        for (String path : session.getCurrentWorkItems()) {
            if (!new File(path).exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The object stored in the app's file of that name; null when there is none or it can't be read.
     */
    static Object read(Context context, String name) {
        File file = file(context, name);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            Log.e(TAG, name + " not loaded", e);
            return null;
        }
    }

    static void write(Context context, String name, Object object) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context, name)))) {
            out.writeObject(object);
        }
    }

    private static File file(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }
}
