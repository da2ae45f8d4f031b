package com.dormetia.logic;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps the Serializable session in the app's files, so that work in progress survives a restart.
 */
public class SessionManager {
    private static final String TAG = "SessionManager";
    private static final String FILE_NAME = "session.ser";

    public void save(Context context, Session session) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context)))) {
            out.writeObject(session);
        } catch (Exception e) {
            Log.e(TAG, "Session not saved", e);
        }
    }

    public Session load(Context context) {
        if (!exists(context)) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(context)))) {
            return (Session) in.readObject();
        } catch (Exception e) {
            Log.e(TAG, "Session not loaded", e);
            return null;
        }
    }

    public void delete(Context context) {
        file(context).delete();
    }

    public boolean exists(Context context) {
        return file(context).exists();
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

    private File file(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }
}
