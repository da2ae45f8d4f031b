/*
 * Robolectric tests that drive the sign-in screen against a stub server and check how each failure
 * is reported and that no next screen opens. Before each test a fresh StubServer starts and
 * AppStart.launch builds the login activity from it, and after the test the server is stopped.
 * Several tests override one server route with server.answer, then call tapLogin, which fills both
 * fields, clicks login and polls until the request has finished. alertMessage then reads the text
 * of the latest alert. The logout test pauses and resumes the controller around each screen it
 * opens over the login.
 */
package com.dormetia.activities.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.AppStart;
import com.dormetia.R;
import com.dormetia.TestSupport;
import com.dormetia.activities.apps.SelectAppActivity;
import com.dormetia.stubs.server.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SignInErrorsTest {
    /**
     * Started before each test and stopped after it, so no route override carries into the next
     * test.
     */
    private StubServer server;
    /**
     * Its pause and resume calls put the login in the background while a screen opened on top of
     * it is used.
     */
    private ActivityController<? extends Activity> controller;
    private Activity login;

    @Before
    public void launch() throws Exception {
        // The server must be running before AppStart.launch, which takes it as its argument.
        server = StubServer.start();
        controller = AppStart.launch(server);
        login = controller.get();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndEnablesTheLoginAgain() throws Exception {
        // With a rejected password the alert carries the server's text, and the login starts no
        // activity.
        tapLogin("demo", "wrong");
        assertEquals("Wrong user name or password", alertMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aUserWithoutAppAccessSeesTheServersMessageAndGoesNoFurther() throws Exception {
        tapLogin("noaccess", "demo123");
        assertEquals("This account has no access to the app. Please contact your administrator.", alertMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused account also leaves the session with no dealers.
        assertTrue(App.getInstance().getSession().getAvailableDealers().isEmpty());
    }

    @Test
    public void aProfileErrorAfterTheLoginShowsTheServersMessage() throws Exception {
        // Only the dealer profile route is overridden, so the login call itself succeeds and the
        // chain stops at the next request.
        server.answer("GET /res-tful/dealer", new JSONObject().put("status", "ERROR").put("message", "Profile unavailable"));
        tapLogin("demo", "demo123");
        assertEquals("Profile unavailable", alertMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anErrorOrUnreadableTemplatesAnswerStillLeadsToTheTerms() throws Exception {
        // Two answers are tried on the same screen: one with status ERROR and one with status
        // "success" but no template data. Each pass signs in again and must still reach the terms
        // with an empty template list.
        for (JSONObject answer : new JSONObject[] {new JSONObject().put("status", "ERROR"), new JSONObject().put("status", "success")}) {
            server.answer("GET /res-tful/user-system-preferences", answer);
            ((TextView) login.findViewById(R.id.username)).setText("demo");
            ((TextView) login.findViewById(R.id.password)).setText("demo123");
            login.findViewById(R.id.linkLogin).performClick();
            TestSupport.next(login, TermsActivity.class);
            assertTrue(App.getInstance().getSession().getTemplates().isEmpty());
        }
    }

    @Test
    public void aScreenClosingWithoutResultDataLeavesTheLoginOpen() {
        ((SignInActivity) login).onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertFalse(login.isFinishing());
    }

    @Test
    public void withoutARegistrationIdWithin20SecondsTheLoginReportsAConnectionError() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a disconnected Wi-Fi connection before the login is tapped.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Measures wall time around the whole login so the test can show at least 20000 ms passed
        // before the error alert.
        long start = System.currentTimeMillis();
        tapLogin("demo", "demo123");
        assertTrue(System.currentTimeMillis() - start >= 20000);
        assertEquals("Error connecting to the server.", alertMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logoutReturnsToTheLoginWithThePasswordClearedAndTheNextLoginSkipsTheTerms() throws Exception {
        ((TextView) login.findViewById(R.id.username)).setText("demo");
        ((TextView) login.findViewById(R.id.password)).setText("demo123");
        login.findViewById(R.id.linkLogin).performClick();
        // Each screen opened over the login is used while the login is paused, then the login is
        // resumed to take the result.
        TermsActivity terms = TestSupport.next(login, TermsActivity.class);
        controller.pause();
        terms.findViewById(R.id.button_accept).performClick();
        controller.resume();
        SelectAppActivity menu = TestSupport.next(login, SelectAppActivity.class);
        controller.pause();
        // Logout finishes the menu, and on resume the login keeps the user name but has an empty
        // password.
        menu.findViewById(R.id.button_logout).performClick();
        assertTrue(menu.isFinishing());
        controller.resume();
        assertEquals("", ((TextView) login.findViewById(R.id.password)).getText().toString());
        assertEquals("demo", ((TextView) login.findViewById(R.id.username)).getText().toString());

        // Terms accepted on a registered device: the next login goes straight to the menu.
        ((TextView) login.findViewById(R.id.password)).setText("demo123");
        login.findViewById(R.id.linkLogin).performClick();
        TestSupport.next(login, SelectAppActivity.class);
        // The second login loads the same two dealers without passing through the terms.
        assertEquals(2, App.getInstance().getSession().getAvailableDealers().size());
    }

    /** Taps login, waits for the button to be enabled again and an alert after the progress dialog, and checks the progress dialog is gone. */
    private void tapLogin(String user, String password) throws Exception {
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        final TextView button = login.findViewById(R.id.linkLogin);
        button.performClick();
        // Checked right after the click: the button stays disabled until the request ends.
        assertFalse(button.isEnabled());
        // Done means the button is enabled again and the latest alert is not the progress dialog.
        TestSupport.waitFor(() -> button.isEnabled() && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // No progress dialog shown during the login may still be showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been shown; otherwise the alert's message, converted with
        // String.valueOf.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
