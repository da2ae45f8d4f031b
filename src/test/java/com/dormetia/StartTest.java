/*
 * Checks under Robolectric that launching the app against a fresh stub server opens the sign-in
 * screen, with text fields for username and password and a "Login" text among its texts.
 */
package com.dormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.dormetia.activities.auth.SignInActivity;
import com.dormetia.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theStartOpensTheLoginScreenWithItsFields() throws Exception {
        StubServer server = StubServer.start();
        try {
            Activity screen = AppStart.launch(server).get();
            assertEquals(SignInActivity.class, screen.getClass());
            assertTrue(screen.findViewById(R.id.username) instanceof TextView);
            assertTrue(screen.findViewById(R.id.password) instanceof TextView);
            assertTrue(AppStart.texts(screen).contains("Login"));
        } finally {
            server.stop();
        }
    }
}
