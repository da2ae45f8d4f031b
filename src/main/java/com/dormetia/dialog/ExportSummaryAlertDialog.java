/*
 * Builds a two-choice dialog once. The positive button calls onView360 and the negative one calls
 * onContinue. Because the dialog is not cancellable, back and outside taps do nothing, and the
 * listener is only called through the two buttons.
 */
package com.dormetia.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dormetia.R;

/**
 * After an AOV export: go on to the 360 view or continue to the menu. One of the two must be chosen.
 */
public class ExportSummaryAlertDialog {

    private final AlertDialog dialog;

    public ExportSummaryAlertDialog(Activity activity, final ExportSummaryAlertDialogListener listener) {
        // The listener is kept by the button callbacks for as long as the dialog lives.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.ui_export_summary_title)
                .setMessage(R.string.ui_export_summary_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ui_view_360, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        listener.onView360();
                    }
                })
                .setNegativeButton(R.string.ui_continue_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        listener.onContinue();
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    /**
     * Implemented by the screen that ran the export.
     */
    public interface ExportSummaryAlertDialogListener {
        void onView360();

        void onContinue();
    }
}
