/*
 * Shows a CRM message built from intent extras and lets the user enter a recipient. It then posts
 * the message to the CRM endpoint in the background and, on a success status, hands it to a mail
 * client, the in-app texting screen or the SMS app. Type, subject, body, warning and CRM id come
 * only from the launching intent and are sent unchanged; only the recipient is read from the form.
 * After handing off, it marks the session and CRMManager as sent, closes itself and fires the
 * session's video sender callback once.
 */
package com.dormetia.activities.crm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.texting.TextingActivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.network.RestUtils;

import java.io.IOException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class CRMActivity extends BaseActivity {

    /**
     * "email" selects the mail path in sendUsingClient; any other value goes to texting.
     */
    private String type;
    private String body;
    private String subject;
    /**
     * A non-empty warning switches both the preview and the mail client to HTML.
     */
    private String warning;
    /**
     * Defaults to 0 when the intent carries no crm_id.
     */
    private int crmId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crm);

        Intent input = getIntent();
        type = input.getStringExtra("type");
        subject = input.getStringExtra("subject");
        body = input.getStringExtra("body");
        warning = input.getStringExtra("warning");
        crmId = input.getIntExtra("crm_id", 0);
        setEditTextValue(R.id.subject, subject);
        // The warning extra must be present here; an empty string counts as no warning and shows
        // the plain body in the text view.
        if (warning.length() > 0) {
            findViewById(R.id.text).setVisibility(View.GONE);
            findViewById(R.id.text_html).setVisibility(View.VISIBLE);
            ((WebView) findViewById(R.id.text_html)).loadData(warning + body, "text/html", "utf-8");
        } else {
            setEditTextValue(R.id.text, body);
        }
    }

    public void cancelAction(View view) {
        finish();
    }

    public void sendAction(View view) {
        // An empty recipient stops before any network call.
        if (getEditTextValue(R.id.to).length() == 0) {
            showAlert("Please, provide TO field.");

        } else {
            showProgressDialog("Processing");

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("crm_id", crmId);
                        // Requires a dealer to be selected in the session.
                        object.put("dealer_id", session.getSelectedDealer().getId());
                        object.put("type", type);
                        object.put("to", getEditTextValue(R.id.to));
                        object.put("subject", subject);
                        object.put("body", body);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String result;
                    try {
                        result = RestUtils.doPost(new StringEntity(object.toString()),
                                "https://api.example/res-tful/crm",
                                session.getAuthorization(),
                                "application/json");

                    } catch (IOException e) {
                        e.printStackTrace();
                        // Runs on the background thread; returning null also makes onPostExecute
                        // show its own generic error.
                        showError("Error communicating with CRM. [3]");
                        return null;
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    dismissProgressDialog();

                    if (result == null) {
                        showError("Error communicating with CRM.");

                    } else {
                        try {
                            JSONObject json = new JSONObject(result);
                            // Only a "success" status, in any letter case, proceeds; any other
                            // status leaves the screen open with no further message.
                            if ("success".equalsIgnoreCase(json.getString("status"))) {
                                sendUsingClient();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Includes the raw response and exception text for diagnosis.
                            showError("Error communicating with CRM. [2]\nResult: " + result + "\nError: " + e.toString());
                        }
                    }
                }
            }.execute();
        }
    }

    public void sendUsingClient() {
        // Both sent flags are set before handing off, so CRMManager and the session report the
        // message as sent.
        session.setTextingSent(true);
        CRMManager.getInstance().setSent(true);
        // Plain email passes the dealer's CRM CC address; the HTML variant passes the warning and
        // body separately and no CC.
        if (type.equals("email") && warning.length() == 0) {
            String cc = session.getSelectedDealer().getCrmEmailCC();
            Helpers.openDefaultMailClient(this,
                    getEditTextValue(R.id.to),
                    cc,
                    subject,
                    body);

        } else if (type.equals("email") && warning.length() > 0) {
            Helpers.openDefaultMailClientForHtml(this,
                    getEditTextValue(R.id.to),
                    subject,
                    warning,
                    body);

        } else {
            // Non-email types use the in-app texting screen when the session has ZipWhip, passing
            // the body as "link"; otherwise they use the device's SMS app.
            if (app.getSession().isHasZipWhip()) {
                Intent intent = new Intent(this, TextingActivity.class);
                intent.putExtra("link", body);
                app.showModalActivity(this, intent);

            } else {
                Helpers.openDefaultSmsClient(this, getEditTextValue(R.id.to), body);
            }
        }

        // The activity finishes before the callback runs, and the callback is cleared after one
        // call so it fires only once.
        finish();

        if (session.getVideoSenderCallback() != null) {
            session.getVideoSenderCallback().onSent();
            session.setVideoSenderCallback(null);
        }
    }
}
