package com.dormetia.logic;

import android.content.Context;
import android.util.Log;

import com.dormetia.support.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The users who have signed in on this device, kept in the app's files. A user signing in again
 * replaces the earlier entry with the same id.
 */
public class SignedUsers {
    private static final String TAG = "SignedUsers";
    private static final String FILE_NAME = "signed_users.ser";

    private ArrayList<User> users = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public SignedUsers(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                users = (ArrayList<User>) in.readObject();
            } catch (Exception e) {
                Log.e(TAG, "Signed users not loaded", e);
            }
        }
    }

    public void addUser(User user) {
        for (int i = users.size() - 1; i >= 0; i--) {
            if (users.get(i).getId() == user.getId()) {
                users.remove(i);
            }
        }
        users.add(user);
    }

    public void save(Context context) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), FILE_NAME)))) {
            out.writeObject(users);
        }
    }
}
