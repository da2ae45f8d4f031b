// Stand-in for Fabric's Crashlytics crash reporter (com.crashlytics.android.Crashlytics): no
// report service here, so everything goes to the device log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user identifier: " + identifier);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "user name: " + name);
    }
}
