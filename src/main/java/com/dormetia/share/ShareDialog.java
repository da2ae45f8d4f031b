/*
 * Shows a title-less share dialog built from the dialog_share layout on a transparent window, and
 * hands its five buttons to the caller to wire up. A single static instance is kept. showShare
 * dismisses any dialog still showing, builds a new one, makes it non-cancelable and shows it.
 * hideShare dismisses the last one built. A back press runs the dismiss listener, if one is set,
 * after the default handling.
 */
package com.dormetia.share;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import com.dormetia.R;

public class ShareDialog extends Dialog {

    /**
     * Last dialog built by showShare, replaced on each call and never cleared, so hideShare can
     * dismiss an already dismissed dialog.
     */
    private static ShareDialog mShareDialog;

    private final View buttonPlainTextEmail;
    private final View buttonHtmlTextEmail;
    private final View buttonTextMessage;

    private final View buttonMore;
    private final View buttonCancel;

    private DialogInterface.OnDismissListener mOnDismissListener;

    private ShareDialog(final Context context) {
        super(context);

        // Must come before setContentView, because Android rejects window feature requests once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_share);

        buttonPlainTextEmail = findViewById(R.id.button_plain_text_email);
        buttonHtmlTextEmail = findViewById(R.id.button_html_email);
        buttonTextMessage = findViewById(R.id.button_text_message);
        buttonMore = findViewById(R.id.button_more);
        buttonCancel = findViewById(R.id.button_cancel);

        // Removes the default dialog frame so only the layout's own drawing shows.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public View getButtonPlainTextEmail() {
        return buttonPlainTextEmail;
    }

    public View getButtonHtmlTextEmail() {
        return buttonHtmlTextEmail;
    }

    public View getButtonTextMessage() {
        return buttonTextMessage;
    }

    public View getButtonMore() {
        return buttonMore;
    }

    public View getButtonCancel() {
        return buttonCancel;
    }

    @Override
    public void onBackPressed() {
        // With setCancelable(false) from showShare this does not close the dialog, but the
        // listener is still notified.
        super.onBackPressed();

        if (mOnDismissListener != null) mOnDismissListener.onDismiss(this);
    }

    public static ShareDialog showShare(Context context) {
        if (mShareDialog != null && mShareDialog.isShowing()) {
            // A failure dismissing the old dialog is only logged, so the new one is still shown.
            try {
                mShareDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        mShareDialog = new ShareDialog(context);

        // Back and outside touches do not close it, so only the buttons or hideShare end it.
        mShareDialog.setCancelable(false);

        mShareDialog.show();
        return mShareDialog;
    }

    public static void hideShare() {
        if (mShareDialog != null) mShareDialog.dismiss();
    }

    private void setListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

}
