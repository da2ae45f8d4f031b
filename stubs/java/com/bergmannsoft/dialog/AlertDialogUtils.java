// Stand-in for the BergmannSoft dialog helpers (com.bergmannsoft.dialog.AlertDialogUtils), which
// no package registry serves: plain AlertDialogs, shown on the main thread whoever calls.
package com.bergmannsoft.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class AlertDialogUtils {

    /** Safe from any thread: the dialog is shown on the main looper. */
    public static void showError(final Context context, final String message) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                if (context instanceof Activity && ((Activity) context).isFinishing())
                    return;
                new AlertDialog.Builder(context)
                        .setTitle("Error")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            show.run();
        else
            new Handler(Looper.getMainLooper()).post(show);
    }

    /** A list of options; onPick receives the position of the chosen one. */
    public static void showOptionsDialog(Context context, String title, List<String> options,
                                         DialogInterface.OnClickListener onPick) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(options.toArray(new String[0]), onPick)
                .show();
    }
}
