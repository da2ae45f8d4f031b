/*
 * Gives each screen the shared app objects, read in onCreate, and registers the screen with App as
 * the foreground activity on resume. On resume it also drives two walks over the back stack. When
 * App's go-back-to-menu flag is set, each screen that allows it runs willGoBackToMenu and
 * finishes. While the session is continuing saved work, goToNextScreen is called instead.
 * Subclasses steer both walks through the three hooks goToNextScreen, closesOnWayToMenu and
 * willGoBackToMenu. The dialog, progress and toast helpers post their work through runOnUiThread,
 * so they may be called from a background thread. handleMessage maps message codes 1000 to 1004
 * onto them.
 */
package com.dormetia.activities.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.dormetia.App;
import com.dormetia.logic.Session;
import com.dormetia.logic.SessionManager;
import com.dormetia.logic.SignedUsers;
import com.dormetia.logic.SilhouettesManager;
import com.dormetia.support.View360Manager;
import com.crashlytics.android.Crashlytics;

import java.util.List;

/**
 * Base of every app screen: the shared app objects, dialogs and progress helpers that are safe to
 * call from any thread, and the app messages 1000-1004 for the screen in front.
 */
public class BaseActivity extends Activity implements Handler.Callback {
    /**
     * The simple name of the runtime subclass, so log lines are tagged with the actual screen.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Set when the object is constructed, before onCreate runs.
     */
    protected App app = App.getInstance();
    protected Session session;
    /**
     * A new SessionManager for each screen, unlike the session itself, which comes from App.
     */
    protected SessionManager sessionManager = new SessionManager();
    protected SilhouettesManager silhouettesManager;
    protected SignedUsers signedUsers;
    protected View360Manager view360Manager;
    protected Handler uiHandler;
    protected String uploadDir;

    /**
     * Created on the first showProgressDialog and reused after that, so one screen has at most one
     * progress dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * At most one preview plays at a time; playSound releases the previous player.
     */
    private MediaPlayer soundPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session, View360Manager and UI handler are App's shared objects. The silhouettes
        // manager and signed users are new for each screen.
        session = app.getSession();
        silhouettesManager = new SilhouettesManager(app);
        signedUsers = new SignedUsers(app);
        view360Manager = app.getView360Manager();
        uiHandler = app.getUiHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before the walks below, so App points at this screen even when it closes
        // right away.
        app.setForegroundActivity(this);

        // Unwinding to the app menu: each screen on the way drops its work and closes. The menu
        // clears the flag before it resumes.
        if (app.isGoBackToMenu() && closesOnWayToMenu()) {
            // The hook runs before finish, so a subclass can drop its work while the screen is
            // still alive.
            willGoBackToMenu();
            finish();
        } else if (session.isContinueWorkInProgress()) {
            // The base goToNextScreen clears the flag and stops there; only an override can move
            // on.
            goToNextScreen();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared only if still this screen. Another screen may have resumed and registered itself
        // before this one is destroyed.
        if (app.getForegroundActivity() == this) {
            app.setForegroundActivity(null);
        }
        // Releases any preview still playing with this screen.
        stopSound();
        super.onDestroy();
    }

    /**
     * Walks on towards the saved work while it is being continued. A screen without a next screen
     * ends the walk.
     */
    protected void goToNextScreen() {
        // Clearing the flag keeps the walk from restarting on the next resume.
        session.setContinueWorkInProgress(false);
    }

    /**
     * Whether this screen closes when it resumes while the screens unwind to the app menu.
     */
    protected boolean closesOnWayToMenu() {
        // Screens that must stay open through the unwinding return false.
        return true;
    }

    /**
     * Called while the screens unwind to the app menu.
     */
    protected void willGoBackToMenu() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Any object is turned into its string form; a null obj stays null and reaches the dialog
        // as a null message.
        String text = msg.obj == null ? null : String.valueOf(msg.obj);
        switch (msg.what) {
            case 1000:
                showAlert(text);
                return true;
            case 1001:
                showError(text);
                return true;
            case 1002:
                showProgressDialog(text);
                return true;
            case 1003:
                dismissProgressDialog();
                return true;
            case 1004:
                setProgressDialogMessage(text);
                return true;
        }
        // Returning false lets the Handler fall back to its own handleMessage for other codes.
        return false;
    }

    public void showAlert(String message) {
        showMessage(message, null);
    }

    /**
     * An error ends the operation in progress, so its progress dialog closes too.
     */
    public void showError(String message) {
        // Both steps go through runOnUiThread in this order, so the progress dialog is gone before
        // the error appears.
        dismissProgressDialog();
        showMessage(message, "Error");
    }

    public void showMessage(final String message, final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No dialog is built once the screen is finishing, because it would have no window
                // left to show in.
                if (!isFinishing()) {
                    new AlertDialog.Builder(BaseActivity.this)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton("OK", null)
                            .show();
                }
            }
        });
    }

    public void showProgressDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(BaseActivity.this);
                    // Back does not close it; only dismissProgressDialog or a message with code
                    // 1003 does.
                    progressDialog.setCancelable(false);
                }
                // The message is set even when the dialog is already showing, so calling again
                // only changes the text.
                progressDialog.setMessage(message);
                if (!isFinishing() && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        });
    }

    public void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A no-op when no progress dialog was ever created or it is already hidden.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    public void setProgressDialogMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before the first showProgressDialog there is no dialog, and the message is
                // dropped.
                if (progressDialog != null) {
                    progressDialog.setMessage(message);
                }
            }
        });
    }

    public void logError(Throwable e) {
        Log.e(TAG, null, e);
        // Logged both to logcat and as a non-fatal Crashlytics report.
        Crashlytics.logException(e);
    }

    public void toastText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * An unshown dialog. A null negative label means no negative button.
     */
    public Dialog createDialog(String title, String message, String positiveLabel, String negativeLabel,
                               DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveLabel, onPositive);
        // Without a negative label the dialog has only the positive button, and onNegative is
        // ignored.
        if (negativeLabel != null) {
            builder.setNegativeButton(negativeLabel, onNegative);
        }
        return builder.create();
    }

    public Dialog createOptionsDialog(String title, List<String> options, DialogInterface.OnClickListener onPick) {
        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(options.toArray(new String[0]), onPick)
                .create();
    }

    public void setEditTextValue(int viewId, String value) {
        ((TextView) findViewById(viewId)).setText(value == null ? "" : value);
    }

    public String getEditTextValue(int viewId) {
        return ((TextView) findViewById(viewId)).getText().toString();
    }

    public void setTextViewValue(int viewId, String value) {
        // Same as setEditTextValue, so a null value shows as an empty text.
        setEditTextValue(viewId, value);
    }

    public String getResourceString(int resId) {
        return getString(resId);
    }

    public boolean isIntentAvailable(Context context, String action) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept the intent with the default
        // category, as startActivity with this intent would.
        return !context.getPackageManager()
                .queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public void startActivityForResult(Class<?> activityClass, int requestCode) {
        startActivityForResult(new Intent(this, activityClass), requestCode);
    }

    /**
     * Plays a raw sound as a preview; stopSound ends it.
     */
    public void playSound(int rawId) {
        // Releases any earlier preview first, so two tracks never overlap.
        stopSound();
        // MediaPlayer.create returns null when the sound can't be prepared; nothing then plays and
        // soundPlayer stays null.
        soundPlayer = MediaPlayer.create(this, rawId);
        if (soundPlayer != null) {
            soundPlayer.start();
        }
    }

    public void stopSound() {
        if (soundPlayer != null) {
            // A released player can't be reused, so the field is nulled and playSound creates a
            // fresh one.
            soundPlayer.release();
            soundPlayer = null;
        }
    }
}
