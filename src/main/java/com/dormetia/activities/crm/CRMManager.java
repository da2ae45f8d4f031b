/*
 * Process-wide singleton that loads the selected dealer's CRM list into the session, lets the user
 * pick one, and opens CRMActivity for it. checkCRM must run first to fill session.getCrms().
 * showCRMOptions reads that list and either opens the only CRM directly or shows a chooser,
 * returning false when the list is empty. The sent and waitingCRMActivity flags are shared with
 * CRMActivity: presentCRMForm resets sent and raises the waiting flag each time it opens a form,
 * and CRMActivity sets sent after handing off the message.
 */
package com.dormetia.activities.crm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.dormetia.App;
import com.dormetia.enums.Constant;
import com.dormetia.logic.CRM;
import com.dormetia.logic.Session;
import com.dormetia.network.RestUtils;
import com.dormetia.share.ShareController;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class CRMManager implements Constant {

    private static final String TAG = CRMManager.class.getSimpleName();

    /**
     * Created lazily on the first getInstance call and then reused for the life of the process.
     */
    private static CRMManager instance;

    private App app = App.getInstance();
    /**
     * Captured once when the instance is built; showCRMOptions and presentCRMForm call
     * app.getSession() afresh instead.
     */
    private Session session = app.getSession();

    /**
     * Set true whenever presentCRMForm launches CRMActivity; nothing in this class clears it.
     */
    private boolean waitingCRMActivity;
    /**
     * Reset to false by presentCRMForm and set true by CRMActivity.sendUsingClient.
     */
    private boolean sent;

    private CRMManager() {
    }

    public static CRMManager getInstance() {
        if (instance == null) {
            instance = new CRMManager();
        }
        return instance;
    }

    public void setWaitingCRMActivity(boolean value) {
        this.waitingCRMActivity = value;
    }

    public boolean isWaitingCRMActivity() {
        return waitingCRMActivity;
    }

    public void setSent(boolean value) {
        this.sent = value;
    }

    public boolean isSent() {
        return sent;
    }

    public void checkCRM(final CRMManagerCheckListener listener) {
        // Runs on the app's job handler, so listener callbacks arrive on that handler's thread
        // rather than necessarily the UI thread.
        app.getJobHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject();
                    // Requires a selected dealer; without one this throws and the catch below
                    // reports it through onError.
                    object.put("dealership_id", session.getSelectedDealer().getId());
                    object.put("info", "GET_CRM");

                    String result = RestUtils.doPost(new StringEntity(object.toString()),
                            "https://api.example/res-tful/pulls",
                            session.getAuthorization(),
                            "application/json");

                    JSONObject json = new JSONObject(result);
                    // A missing status counts as failure, just like a non-success one.
                    if (!json.isNull("status") &&
                            "success".equalsIgnoreCase(json.getString("status"))) {
                        // The list is cleared only on success, so a failed check keeps the
                        // previous CRMs.
                        session.getCrms().clear();

                        JSONArray array = json.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            CRM crm = new CRM(array.getJSONObject(i));
                            session.getCrms().add(crm);
                        }

                        listener.onDone();

                    } else if (!json.isNull("message")) {
                        // The server's message is preferred; without one the raw response becomes
                        // the error text.
                        listener.onError(json.getString("message"));

                    } else {
                        listener.onError(result);
                    }

                } catch (Exception e) {
                    Log.e(TAG, null, e);

                    // Any failure, including network, JSON parsing or a missing dealer, reaches
                    // onError with the exception text, and onDone is not called.
                    listener.onError(e.toString());
                }
            }
        });
    }

    public boolean showCRMOptions(final Context context,
                                  final String type,
                                  final String subject,
                                  final String warning,
                                  final String body) {

        // Returns true whenever at least one CRM exists, even though the chooser is shown
        // asynchronously and the user may dismiss it without picking.
        if (app.getSession().getCrms().size() > 0) {
            if (app.getSession().getCrms().size() == 1) {
                presentCRMForm(context,
                        type,
                        subject,
                        warning,
                        body,
                        app.getSession().getCrms().get(0).getId());

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // Dialog rows keep the session list's order, so the tapped index picks the same
                // CRM from that list.
                String[] values = new String[app.getSession().getCrms().size()];
                int j = 0;
                for (CRM crm : app.getSession().getCrms()) {
                    values[j++] = crm.getName();
                }
                builder.setTitle("CRM OPTIONS")
                        .setItems(values, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                presentCRMForm(context,
                                        type,
                                        subject,
                                        warning,
                                        body,
                                        app.getSession().getCrms().get(which).getId());
                            }
                        });

                builder.create().show();
            }

            return true;
        }

        return false;
    }

    public void presentCRMForm(final Context context,
                               final String type,
                               final String subject,
                               final String warning,
                               final String body,
                               final int id) {

        // Each new form starts as not sent.
        sent = false;
        // Email opens the CRM form at once; any other type first shows a text-message share sheet,
        // and the form opens only when that sheet runs the Runnable.
        if (type.equals("email")) {
            Intent intent = new Intent(context, CRMActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("subject", subject);
            intent.putExtra("warning", warning);
            intent.putExtra("body", body);
            intent.putExtra("crm_id", id);
            // The waiting flag is raised and the session's texting-sent flag cleared before the
            // form is launched.
            setWaitingCRMActivity(true);
            app.getSession().setTextingSent(false);
            app.showModalActivity(context, intent);

        } else {
            ShareController.getInstance().textMessageSheet(body, "Text Message (CRM)", new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(context, CRMActivity.class);
                    intent.putExtra("type", type);
                    intent.putExtra("subject", subject);
                    intent.putExtra("warning", warning);
                    intent.putExtra("body", body);
                    intent.putExtra("crm_id", id);
                    setWaitingCRMActivity(true);
                    app.getSession().setTextingSent(false);
                    app.showModalActivity(context, intent);
                }
            });
        }
    }

    /**
     * Both methods are called on the job handler's thread, not necessarily the UI thread.
     */
    public interface CRMManagerCheckListener {

        void onDone();

        void onError(String error);
    }
}
