/*
 * Builds the export question once, with a listener that receives the answer. The positive button
 * calls onExport. The negative button and a cancel (back or an outside tap) both call onCancel, so
 * the caller handles cancelling in one place. show can be called again on the same dialog.
 */
package com.dormetia.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dormetia.R;

/**
 * Asks before the export; back counts as cancel.
 */
public class ExportAlertDialog {

    private final AlertDialog dialog;

    public ExportAlertDialog(Activity activity, final ExportAlertDialogListener listener) {
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.ui_export_title)
                .setMessage(R.string.ui_export_question)
                .setPositiveButton(R.string.ui_export_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        listener.onExport();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        listener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Without this, backing out would close the dialog with no call to the
                        // listener.
                        listener.onCancel();
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    /**
     * Implemented by the screen that starts the export.
     */
    public interface ExportAlertDialogListener {
        void onExport();

        void onCancel();
    }
}
