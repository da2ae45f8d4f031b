package com.dormetia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormetia.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The app's start: Robolectric hosts it, the server stand-in answers it. Launches the manifest's
 * MAIN/LAUNCHER activity and prints the screen. With -Duser and -Dpassword it also signs in and
 * prints each screen it reaches. Run alone: mvn -q test -Dtest=AppStart [-Duser=demo -Dpassword=demo123]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Starts the server stand-in, points the app at it, allows the permissions as the user would
     * on the permissions screen, and launches the launcher activity.
     */
    public static ActivityController<? extends Activity> launch(StubServer server) throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        app.savePreferenceString("server_url", server.baseUrl());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, launch).setup();
    }

    /**
     * The visible texts of a screen, one per line.
     */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            out.append("  ").append(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            Activity screen = launch(server).get();
            System.out.print(texts(screen));
            String user = System.getProperty("user");
            if (user == null || user.isEmpty()) {
                return;
            }
            ((TextView) screen.findViewById(R.id.username)).setText(user);
            ((TextView) screen.findViewById(R.id.password)).setText(System.getProperty("password", ""));
            screen.findViewById(R.id.linkLogin).performClick();
            // Follow the screens the app opens, as a user taps through them, until none opens.
            for (int i = 0; i < 60; i++) {
                Thread.sleep(250);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (next != null) {
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    screen = Robolectric.buildActivity(cls, next).setup().get();
                    System.out.print(texts(screen));
                    i = 0;
                }
            }
        } finally {
            server.stop();
        }
    }
}
