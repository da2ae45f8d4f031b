package com.dormetia.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.crm.CRMManager;
import com.dormetia.activities.texting.TextingActivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.Utils;
import com.dormetia.helpers.VideoSender;
import com.dormetia.logic.Session;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Drives the share sheet for an uploaded video: plain or HTML email, text message (through the
 * dealer's CRMs when there are any), the system share chooser, or cancel. The flow completes when
 * a client comes back (onResume), the chooser returns (onActivityResult) or a CRM form or the
 * texting screen reports the message sent (VideoSenderCallback).
 */
public class ShareController {

    private static ShareController instance;

    private final App app = App.getInstance();

    /** The screen showing the sheet; null when no share flow runs. */
    private Activity activity;
    private String videoUrl;
    private OnShareControllerListener listener;
    private boolean clientOpened;

    public static ShareController getInstance() {
        if (instance == null) {
            instance = new ShareController();
        }
        return instance;
    }

    /**
     * The uploaded video's URL from the upload response, shared by the next shareCmaOmrVideoImages.
     */
    public void setVideoUrl(String url) {
        videoUrl = url;
    }

    public void setOnShareControllerListener(OnShareControllerListener listener) {
        this.listener = listener;
    }

    public void shareCmaOmrVideoImages(int id, List<String> imageUrls, final Activity activity) {
        this.activity = activity;
        listener = null;
        clientOpened = false;

        final Session session = app.getSession();
        session.setVideoSenderStockId(id);

        String mailSubject = session.getUser().getMailSubject();
        if (!Utils.isValidNotEmpty(mailSubject)) {
            mailSubject = session.getSelectedDealer().getMailSubject();
        }
        final String subject = Utils.isValidNotEmpty(mailSubject)
                ? mailSubject : app.getString(R.string.ui_share_subject, session.getSelectedDealer().getName());

        StringBuilder text = new StringBuilder(session.getFormattedSignatureWithLink(videoUrl));
        StringBuilder html = new StringBuilder("<p>").append(session.getFormattedSignatureWithLink(
                "<a href=\"" + videoUrl + "\">" + videoUrl + "</a>")).append("</p>");
        for (String image : imageUrls) {
            text.append("\r\n").append(image);
            html.append("<p><img src=\"").append(image).append("\" width=\"320\"/></p>");
        }
        final String body = text.toString();
        final String htmlBody = html.toString();
        final String warning = "<p><i>" + TextUtils.htmlEncode(app.getString(R.string.ui_share_html_warning)) + "</i></p>";

        ShareDialog dialog = ShareDialog.showShare(activity);
        dialog.getButtonHtmlTextEmail().setVisibility(session.isHasHtmlEmail() ? View.VISIBLE : View.GONE);
        dialog.getButtonTextMessage().setVisibility(session.isHasTextMessage() ? View.VISIBLE : View.GONE);

        dialog.getButtonPlainTextEmail().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!showCRMOptions("email", subject, "", body)) {
                    clientOpened = true;
                    Helpers.openDefaultMailClient(activity, "", null, subject, body);
                }
            }
        });
        dialog.getButtonHtmlTextEmail().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!showCRMOptions("email", subject, warning, htmlBody)) {
                    clientOpened = true;
                    Helpers.openDefaultMailClientForHtml(activity, "", subject, warning, htmlBody);
                }
            }
        });
        dialog.getButtonTextMessage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showCRMOptions("sms", subject, "", body)) {
                    return;
                }
                // Like CRMActivity: ZipWhip texting when the session has it, else the SMS client.
                if (session.isHasZipWhip()) {
                    session.setVideoSenderCallback(new SentCallback());
                    Intent intent = new Intent(activity, TextingActivity.class);
                    intent.putExtra("link", body);
                    app.showModalActivity(activity, intent);
                } else {
                    clientOpened = true;
                    Helpers.openDefaultSmsClient(activity, "", body);
                }
            }
        });
        dialog.getButtonMore().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, subject);
                send.putExtra(Intent.EXTRA_TEXT, body);
                activity.startActivityForResult(Intent.createChooser(send, app.getString(R.string.ui_share_more)),
                        Share.SHARE_ACTION_SEND_REQUEST_CODE);
            }
        });
        dialog.getButtonCancel().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    end();
                    return;
                }
                // A confirmed cancel ends the flow; otherwise the sheet stays.
                listener.onCancel(new OnCancelResponseListener() {
                    @Override
                    public void cancel(boolean confirmed) {
                        if (confirmed) {
                            end();
                        }
                    }
                });
            }
        });
    }

    /**
     * The dealer's CRMs take the message when there are any; the sent form then completes the flow.
     */
    private boolean showCRMOptions(String type, String subject, String warning, String body) {
        if (CRMManager.getInstance().showCRMOptions(activity, type, subject, warning, body)) {
            app.getSession().setVideoSenderCallback(new SentCallback());
            return true;
        }
        return false;
    }

    /**
     * Offers the text message under the given title; onChosen runs when it is chosen.
     */
    public void textMessageSheet(String body, String title, final Runnable onChosen) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(R.string.ui_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        onChosen.run();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Called from the sharing screen's onResume: a mail or SMS client that was opened has returned.
     */
    public void onResume() {
        CRMManager.getInstance().setWaitingCRMActivity(false);
        if (clientOpened) {
            complete();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Share.SHARE_ACTION_SEND_REQUEST_CODE) {
            complete();
        }
    }

    private void complete() {
        OnShareControllerListener completedListener = listener;
        if (end() && completedListener != null) {
            completedListener.onCompleted();
        }
    }

    /**
     * Closes the sheet and forgets the flow; false when none was running.
     */
    private boolean end() {
        if (activity == null) {
            return false;
        }
        ShareDialog.hideShare();
        activity = null;
        listener = null;
        clientOpened = false;
        videoUrl = null;
        if (app.getSession().getVideoSenderCallback() instanceof SentCallback) {
            app.getSession().setVideoSenderCallback(null);
        }
        return true;
    }

    /**
     * Kept in the Serializable session while a CRM form or the texting screen has the message.
     */
    private static class SentCallback implements VideoSender.VideoSenderCallback, Serializable {
        @Override
        public void onSent() {
            getInstance().complete();
        }
    }

    public interface OnShareControllerListener {
        void onCompleted();

        void onCancel(@Nonnull OnCancelResponseListener listener);
    }

    public interface OnCancelResponseListener {
        void cancel(boolean confirmed);
    }
}
