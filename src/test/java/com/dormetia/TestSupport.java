package com.dormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dormetia.activities.apps.SelectAppActivity;
import com.dormetia.activities.auth.TermsActivity;
import com.dormetia.stubs.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * What the job tests share: waiting for the app's threads, following the screens it opens, and
 * signing in against the server stand-in.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Lets the app's threads and the main looper run until the condition holds (60 s at most).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(App.getInstance().getJobHandler().getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the app opens a screen, checks that it is the expected one and brings it up.
     */
    public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /**
     * Signs in from the launcher and accepts the terms: the app menu the user then sees.
     */
    public static SelectAppActivity signIn(StubServer server, String user, String password) throws Exception {
        ActivityController<? extends Activity> controller = AppStart.launch(server);
        Activity login = controller.get();
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.linkLogin).performClick();
        TermsActivity terms = next(login, TermsActivity.class);
        controller.pause();
        terms.findViewById(R.id.button_accept).performClick();
        controller.resume();
        return next(login, SelectAppActivity.class);
    }
}
