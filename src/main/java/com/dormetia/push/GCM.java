/*
 * Obtains a push registration id for one sender id and caches it in the caller's SharedPreferences
 * under a fixed key. getRegistrationId answers from the cache on the calling thread. On a miss it
 * registers on a new background thread, saves the id through storeRegistrationId, and posts the
 * result to the activity's UI thread.
 */
package com.dormetia.push;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * The device's push registration id: the stored one, or a new registration for the sender id.
 */
public class GCM {
    private static final String PROPERTY_REG_ID = "gcm_registration_id";

    private final String senderId;

    public GCM(String senderId) {
        this.senderId = senderId;
    }

    /**
     * Answers a stored id at once through onRegistrationFound. Otherwise registers on a background
     * thread, stores the new id and answers onRegisterDone (or onException) on the UI thread.
     */
    public void getRegistrationId(final Activity activity, final SharedPreferences prefs, final GCMCallback callback)
            throws GooglePlayServicesNotFound, DeviceNotSupportedException {
        String stored = prefs.getString(PROPERTY_REG_ID, "");
        // An empty string, which is also the default for a missing key, counts as no id, so an
        // empty stored value starts a new registration.
        if (stored.length() > 0) {
            callback.onRegistrationFound(stored);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // register blocks on network I/O, which is why it runs on this thread and not
                    // the UI thread.
                    final String registrationId = GoogleCloudMessaging.getInstance(activity).register(senderId);
                    // The id is stored before onRegisterDone is posted, so a call to
                    // getRegistrationId from inside that callback already finds it.
                    storeRegistrationId(activity, prefs, registrationId);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRegisterDone(registrationId);
                        }
                    });
                } catch (final IOException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onException(e);
                        }
                    });
                }
            }
        });
        thread.setName("GCMRegistration");
        thread.start();
    }

    public void storeRegistrationId(Activity activity, SharedPreferences prefs, String registrationId) {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, so the next getString already sees the new id.
        prefs.edit().putString(PROPERTY_REG_ID, registrationId).apply();
    }

    public interface GCMCallback {
        void onRegistrationFound(String registrationId);

        void onRegisterDone(String registrationId);

        void onException(Exception cause);
    }
}
