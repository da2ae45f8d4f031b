package com.dormetia.logic;

import android.content.Context;

import com.dormetia.support.User;

import java.util.ArrayList;

/**
 * The users who have signed in on this device, kept in the app's files. A user signing in again
 * replaces the earlier entry with the same id.
 */
public class SignedUsers {
    private static final String FILE_NAME = "signed_users.ser";

    private ArrayList<User> users = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public SignedUsers(Context context) {
        Object stored = SessionManager.read(context, FILE_NAME);
        if (stored != null) {
            users = (ArrayList<User>) stored;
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
        SessionManager.write(context, FILE_NAME, users);
    }
}
