/*
 * Keeps at most one pending callback per CallbackType in a map inside a singleton that is created
 * on first use. setListener registers a callback under its own type and replaces any earlier one.
 * dispatch removes the callback and runs it on the app's UI handler 500 ms later, so each
 * registration fires at most once. dispatchCompletion finishes the given Activity first, then
 * dispatches the completion callback.
 */
package com.dormetia.support;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dormetia.App;

import java.util.HashMap;

public class ActivityCallback {
    private static final String TAG = ActivityCallback.class.getSimpleName();

    public enum CallbackType {
        completion,
    }

    private HashMap<CallbackType, Callback> callbacks;
    private static ActivityCallback instance;

    private ActivityCallback() {
        callbacks = new HashMap<CallbackType, Callback>();
    }

    private static ActivityCallback getInstance() {
        if (instance == null)
            instance = new ActivityCallback();
        return instance;
    }

    /**
     * Returns the registered callback and removes it, or returns null when none is registered.
     */
    private static Callback pop(CallbackType type) {
        Callback ret = getInstance().callbacks.get(type);

        if (ret != null)
            getInstance().callbacks.remove(type);

        return ret;
    }

    public static void setListener(Callback callback) {
        // Keyed by the callback's own type, so a second completion callback replaces the first.
        getInstance().callbacks.put(callback.type, callback);
    }

    public static boolean hasCallback(CallbackType type) {
        return getInstance().callbacks.containsKey(type);
    }

    public static boolean hasCompletionCallback() {
        return hasCallback(CallbackType.completion);
    }

    /**
     * Does nothing when no callback is registered. The entry is removed before the post, so a
     * second dispatch within the 500 ms delay does not fire it again.
     */
    public static void dispatch(final CallbackType type) {
        if (hasCallback(type)) {
            final ICallback callback = pop(type);
            App.getInstance().getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case completion:
                            callback.completion();
                            break;
                    }
                }
            }, 500);
        }
    }

    interface ICallback {
        void completion();
    }

    /**
     * Subclasses override completion; the default only logs a reminder.
     */
    public static class Callback implements ICallback {

        private CallbackType type;

        public Callback(CallbackType type) {
            this.type = type;
        }

        public void completion() {
            Log.i(ActivityCallback.TAG, "You must implement it.");
        }

    }

    /**
     * finish() is requested first, so the callback runs 500 ms after the Activity starts
     * finishing. A non-Activity context only dispatches.
     */
    public static void dispatchCompletion(Context context) {
        if (context instanceof Activity)
            ((Activity) context).finish();

        dispatch(CallbackType.completion);
    }

}
