/*
 * Keeps at most one ProgressDialog in a static field. showProgressBar first dismisses any current
 * dialog; hideProgressBar dismisses it only if it is showing and always clears the field, so a
 * second hide does nothing.
 */
package com.dormetia.support;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * One global modal spinner; showing a new one closes the one before.
 */
public class CustomProgressbar {

    private static ProgressDialog progressDialog;

    public static void showProgressBar(Context context, boolean cancelable, DialogInterface.OnCancelListener listener) {
        hideProgressBar();
        progressDialog = ProgressDialog.show(context, null, null, true, cancelable, listener);
    }

    public static void hideProgressBar() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}
